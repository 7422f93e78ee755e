/*
 * An editor action that shows the signature of the call at the caret in a hint. It looks up the
 * first running server that serves the file and announced signature help, and turns the caret
 * offset into an LSP position in that server's encoding. It then sends the request under a modal
 * progress that blocks until the answer comes. The label of the active signature becomes an
 * information hint, and any missing piece becomes an error hint.
 */
package dev.ide.lsp.features.signatureHelp

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.DumbAware
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.SignatureHelpParams

/** Shows the signature of the call at the caret, as a running server that supports signature help gives it. */
class SignatureHelpHandler : AnAction(), DumbAware {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
        val signatureHelp = runWithModalProgressBlocking(project, "Finding the signature") {
            val server = LanguageServerManager.getInstance(project).findServerConfigurations {
                // A null client feature leaves only the file and the server capability to check.
                it.isSupported(file, ServerFeatures.TextDocument.signatureHelp, null)
            }.firstOrNull() ?: return@runWithModalProgressBlocking null
            // The document is read inside a read action, since the request runs off the event
            // thread.
            val position = readAction { server.positionEncoding.offsetToPosition(editor.document, editor.caretModel.offset) }
            SignatureHelpLambda(SignatureHelpParams(DocumentUri.of(file).asIdentifier(), position))(server.suspendingServer)
        }
        // A missing activeSignature means index 0, and an index past the list gives null. For
        // example, activeSignature 2 with two signatures ends in the error hint.
        val signature = signatureHelp?.signatures?.getOrNull(signatureHelp.activeSignature ?: 0)
        if (signature == null) {
            HintManager.getInstance().showErrorHint(editor, "No signature found")
        } else {
            HintManager.getInstance().showInformationHint(editor, signature.label)
        }
    }
}
