// Stand-in of the IntelliJ Platform's editor and document (the platform is served by no registry here).
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project

class Document(text: CharSequence, isWritable: Boolean) {
    private val chars = StringBuilder(text)

    var isWritable = isWritable
        private set

    val charsSequence: CharSequence get() = chars

    val text: String get() = chars.toString()

    fun setReadOnly(isReadOnly: Boolean) {
        isWritable = !isReadOnly
    }

    /**
     * No write-access check here, unlike the platform, which requires a write action for any edit.
     */
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        if (!isWritable) throw ReadOnlyModificationException(this, "The document is read-only")
        chars.replace(startOffset, endOffset, s.toString())
    }
}

class ReadOnlyModificationException(val document: Document, message: String?) : RuntimeException(message)

class CaretModel {
    var offset = 0
}

class Editor(val project: Project?, val document: Document) {
    val caretModel = CaretModel()
}
