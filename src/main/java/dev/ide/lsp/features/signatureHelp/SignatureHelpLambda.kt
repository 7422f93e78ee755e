/*
 * Packages one signature-help request as a suspending function, so the caller can run it later
 * against a language server; invoking it forwards the stored params.
 */
package dev.ide.lsp.features.signatureHelp

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The params are fixed at construction, so every invocation sends the same request object.
 */
internal class SignatureHelpLambda(
    private val params: SignatureHelpParams,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> SignatureHelp? {
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): SignatureHelp? =
        server.service.signatureHelp(params)
}
