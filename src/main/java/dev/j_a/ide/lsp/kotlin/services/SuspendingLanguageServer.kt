/*
 * Wraps an lsp4j server proxy so that its lifecycle requests and signature help can be awaited
 * from coroutines. Notifications such as `initialized` and `exit` are sent without waiting, since
 * they get no response.
 */
package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService

/** The suspending face of a language server's remote proxy. */
class SuspendingLanguageServer<T : LanguageServer>(val server: T) {
    /**
     * Created once from the proxy's text document service.
     */
    val service = SuspendingTextDocumentService(server.textDocumentService)

    suspend fun initialize(params: InitializeParams): InitializeResult = server.initialize(params).await()

    fun initialized() = server.initialized(InitializedParams())

    suspend fun shutdown() {
        // Suspends until the server answers `shutdown`.
        server.shutdown().await()
    }

    fun exit() = server.exit()
}

class SuspendingTextDocumentService(private val service: TextDocumentService) {
    /**
     * Null when the server answers with no signature help.
     */
    suspend fun signatureHelp(params: SignatureHelpParams): SignatureHelp? = service.signatureHelp(params).await()
}
