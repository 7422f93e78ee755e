// Stand-in of the IntelliJ Platform's documents of files and text editors (the platform is served by no registry here).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    /**
     * Never null here; the platform gives null for files without a text document.
     */
    fun getDocument(file: VirtualFile): Document = documents.computeIfAbsent(file) {
        Document(Files.readString(it.toNioPath()), Files.isWritable(it.toNioPath()))
    }

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    fun saveAllDocuments() = documents.forEach { (file, document) ->
        if (document.isWritable) Files.writeString(file.toNioPath(), document.text)
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int)

class FileEditorManager(private val project: Project) {
    var selectedTextEditor: Editor? = null
        private set

    /**
     * Makes a new editor on each call; the platform reuses one already open.
     */
    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        val editor = Editor(project, FileDocumentManager.getInstance().getDocument(descriptor.file))
        editor.caretModel.offset = descriptor.offset
        selectedTextEditor = editor
        return editor
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = project.getService(FileEditorManager::class.java)
    }
}
