package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PositionEncodingKind
import org.eclipse.lsp4j.Range

/**
 * The unit in which an LSP position counts the characters of a line, as client and server agreed at `initialize`.
 */
enum class PositionEncoding(val kind: String) {
    UTF8(PositionEncodingKind.UTF8) {
        override fun unitCount(text: CharSequence, start: Int, end: Int) =
            text.subSequence(start, end).toString().toByteArray(Charsets.UTF_8).size
    },
    UTF16(PositionEncodingKind.UTF16) {
        override fun unitCount(text: CharSequence, start: Int, end: Int) = end - start
    },
    UTF32(PositionEncodingKind.UTF32) {
        override fun unitCount(text: CharSequence, start: Int, end: Int) = Character.codePointCount(text, start, end)
    };

    /** How many units of this encoding the characters from [start] to [end] take. */
    protected abstract fun unitCount(text: CharSequence, start: Int, end: Int): Int

    fun offsetToPosition(document: Document, offset: Int): Position {
        val text = document.charsSequence
        val lineStart = text.lastIndexOf('\n', offset - 1) + 1
        return Position(text.subSequence(0, lineStart).count { it == '\n' }, unitCount(text, lineStart, offset))
    }

    /** The offset of [position]; a position past its line's end stands at the line's end. */
    fun positionToOffset(document: Document, position: Position): Int {
        val text = document.charsSequence
        var offset = 0
        repeat(position.line) {
            offset = text.indexOf('\n', offset) + 1
            if (offset == 0) return text.length
        }
        val lineEnd = text.indexOf('\n', offset).let { if (it < 0) text.length else it }
        var units = 0
        while (offset < lineEnd && units < position.character) {
            val next = offset + Character.charCount(Character.codePointAt(text, offset))
            units += unitCount(text, offset, next)
            offset = next
        }
        return offset
    }

    companion object {
        /** The encoding of [kind]; UTF-16 when the server names none. */
        fun of(kind: String?) = entries.firstOrNull { it.kind == kind } ?: UTF16
    }
}

fun PositionEncoding.rangeToTextRange(document: Document, range: Range) =
    TextRange(positionToOffset(document, range.start), positionToOffset(document, range.end))
