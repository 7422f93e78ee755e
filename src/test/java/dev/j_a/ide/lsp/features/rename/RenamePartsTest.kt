/*
 * Checks how position-encoded edits land in documents. It covers workspace edits in both forms
 * across UTF-8, UTF-16 and UTF-32 columns, inserts at one position, a read-only document, a linked
 * editing range rename through a fake server and the identifier search around an offset. The texts
 * hold a character outside the Basic Multilingual Plane, so the three encodings give different
 * columns for the same spot.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import dev.ide.lsp.impl.PositionEditApplier
import dev.ide.lsp.impl.runningServer
import dev.ide.lsp.impl.testFile
import dev.j_a.ide.lsp.api.descriptor.customization.LanguageSyntaxSupport
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PositionEncodingKind
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class RenamePartsTest {
    @TempDir
    lateinit var folder: Path

    private fun file(name: String, text: String) = testFile(folder, name, text)

    private fun edit(line: Int, start: Int, end: Int, newText: String) = TextEdit(Range(Position(line, start), Position(line, end)), newText)

    // Line 1 holds "é𝒳" twice: one UTF-16 unit and two, or two UTF-8 bytes and four, or two code points
    private val text = "const é𝒳 = 1;\nlet b = é𝒳 + é𝒳;\n"
    private val columns = mapOf(
        PositionEncoding.UTF8 to listOf(8, 14, 17, 23),
        PositionEncoding.UTF16 to listOf(8, 11, 14, 17),
        PositionEncoding.UTF32 to listOf(8, 10, 13, 15),
    )

    @Test
    fun `workspace edits in both forms land on their ranges in every position encoding`() {
        for ((encoding, c) in columns) {
            for (documentChanges in listOf(false, true)) {
                // Each pass gets its own file because documents are cached per file, so no pass
                // sees another's edits.
                val file = file("$encoding-$documentChanges.ts", text)
                val document = FileDocumentManager.getInstance().getDocument(file)
                val uri = DocumentUri.of(file).uri
                val edits = listOf(edit(1, c[0], c[1], "n"), edit(1, c[2], c[3], "n"))
                val edit = if (documentChanges) {
                    WorkspaceEdit(listOf(Either.forLeft(TextDocumentEdit(VersionedTextDocumentIdentifier(uri, 1), edits))))
                } else {
                    WorkspaceEdit(mapOf(uri to edits))
                }
                assertEquals(Position(1, c[2]), encoding.offsetToPosition(document, text.lastIndexOf('é')), "$encoding")

                PositionEditApplier.applyWorkspaceEdit(encoding, edit)

                assertEquals("const é𝒳 = 1;\nlet b = n + n;\n", document.text, "$encoding, documentChanges: $documentChanges")
            }
        }
    }

    @Test
    fun `inserts at one position keep their order`() {
        val file = file("inserts.ts", "f();\n")
        val document = FileDocumentManager.getInstance().getDocument(file)

        PositionEditApplier.applyWorkspaceEdit(
            PositionEncoding.UTF16,
            WorkspaceEdit(mapOf(DocumentUri.of(file).uri to listOf(edit(0, 2, 2, "a"), edit(0, 2, 2, ", b")))),
        )

        // Both inserts sit between "(" and ")"; applied in list order they give "a, b", while the
        // reverse order would give ", ba".
        assertEquals("f(a, b);\n", document.text)
    }

    @Test
    fun `an edit of a read-only document fails as the platform's does`() {
        val file = file("readOnly.ts", text)
        val document = FileDocumentManager.getInstance().getDocument(file)
        document.setReadOnly(true)

        assertThrows<ReadOnlyModificationException> {
            PositionEditApplier.applyWorkspaceEdit(PositionEncoding.UTF16, WorkspaceEdit(mapOf(DocumentUri.of(file).uri to listOf(edit(1, 8, 11, "n")))))
        }
        // Nothing of the failed edit may remain in the document.
        assertEquals(text, document.text)
    }

    @Test
    fun `renaming a linked editing range target writes the name into every range in its server's encoding`() {
        val project = Project(folder.toString())
        val server = runningServer(project, ServerCapabilities().apply { positionEncoding = PositionEncodingKind.UTF8 })
        val file = file("linked.ts", text)
        val c = columns.getValue(PositionEncoding.UTF8)
        // The ranges use UTF-8 columns to match the server's declared encoding; read as UTF-16
        // columns, 8 to 14 would cover "é𝒳 + " instead.
        val ranges = LinkedEditingRanges(listOf(Range(Position(1, c[0]), Position(1, c[1])), Range(Position(1, c[2]), Position(1, c[3]))))

        LinkedEditingRangeTarget("é𝒳", DocumentUri.of(file), 22, server.id, ranges).rename(project, "n")

        assertEquals("const é𝒳 = 1;\nlet b = n + n;\n", FileDocumentManager.getInstance().getDocument(file).text)
    }

    @Test
    fun `the identifier range is found around and just before the offset, or not at all`() {
        val document = Document("let é𝒳1 = a_b;", true)
        val syntax = LanguageSyntaxSupport()

        // In this text é𝒳1 covers UTF-16 offsets 4 to 8 and a_b covers 11 to 14. Offset 5, inside
        // the name, gives the whole name with its digit; offset 14 is on ";" right after a_b and
        // still finds it; offset 9 is on "=" between spaces and finds nothing.
        assertEquals(TextRange(4, 8), syntax.findIdentifierRange(document, 5, null))
        assertEquals(TextRange(11, 14), syntax.findIdentifierRange(document, 14, null))
        assertNull(syntax.findIdentifierRange(document, 9, null))
        // With isLetter as the test, "_" no longer counts, so only "b" is found.
        assertEquals(TextRange(13, 14), syntax.findIdentifierRange(document, 14, Character::isLetter))
    }
}
