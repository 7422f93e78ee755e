package dev.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit

/** Applies the text edits of a workspace edit to the documents of its files. */
object PositionEditApplier {
    fun applyWorkspaceEdit(positionEncoding: PositionEncoding, edit: WorkspaceEdit) {
        edit.changes?.forEach { (uri, edits) -> applyTextEdits(positionEncoding, uri, edits) }
        edit.documentChanges?.forEach { change ->
            change.left?.let { applyTextEdits(positionEncoding, it.textDocument.uri, it.edits) }
        }
    }

    /**
     * The ranges of [edits] all refer to the document as it was, so they are applied from its end on;
     * inserts at one position keep the order of [edits].
     */
    private fun applyTextEdits(positionEncoding: PositionEncoding, uri: String, edits: List<TextEdit>) {
        val file = DocumentUri(uri).findFile() ?: return
        val document = FileDocumentManager.getInstance().getDocument(file)
        edits.map { positionEncoding.rangeToTextRange(document, it.range) to it.newText }
            .asReversed()
            .sortedByDescending { (range, _) -> range.startOffset }
            .forEach { (range, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
    }
}
