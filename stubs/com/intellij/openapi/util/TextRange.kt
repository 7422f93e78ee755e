// Stand-in of the IntelliJ Platform's text range (the platform is served by no registry here).
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
    fun subSequence(sequence: CharSequence): CharSequence = sequence.subSequence(startOffset, endOffset)
}
