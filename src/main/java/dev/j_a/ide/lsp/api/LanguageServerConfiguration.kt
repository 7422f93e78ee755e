/*
 * Holds what a started server and the client agreed at `initialize`, together with the suspending
 * proxy used to reach the server. Features use it to check whether a file and a feature are
 * served, to convert positions in the agreed encoding, and to send raw requests.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

/**
 * A started language server: what was agreed at `initialize` and how to send it requests.
 */
class LanguageServerConfiguration<T : LanguageServer>(
    val descriptor: LanguageServerDescriptor<T>,
    val project: Project,
    val suspendingServer: SuspendingLanguageServer<T>,
    private val clientCapabilities: ClientCapabilities,
    private val serverCapabilities: ServerCapabilities,
) {
    /**
     * The id of the server's support, by which a server can be found again.
     */
    val id: String get() = descriptor.serverSupport.id

    /**
     * Computed once from the encoding the server announced, which is UTF-16 when it names none.
     */
    val positionEncoding = PositionEncoding.of(serverCapabilities.positionEncoding)

    /**
     * All three checks must hold. A null client feature counts as supported, because null is not
     * false.
     */
    fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean =
        descriptor.isSupported(file) &&
            serverFeature.isSupported(serverCapabilities) &&
            clientFeature?.isSupported(clientCapabilities) != false

    /**
     * The request is built on the raw proxy, and await suspends until its future completes,
     * rethrowing the future's failure.
     */
    suspend fun <R> sendRequestAsync(request: (T) -> CompletableFuture<R>): R? = request(suspendingServer.server).await()
}
