package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/**
 * The client side of one server's connection. It writes the server's log messages to the server log;
 * what no feature of this client uses is left unhandled.
 */
internal class LanguageServerClient(private val descriptor: LanguageServerDescriptor<*>) : LanguageClient {
    override fun logMessage(message: MessageParams) =
        ServerLogs.getLog().info("${descriptor.serverSupport.id} ${message.type}: ${message.message}")

    override fun telemetryEvent(`object`: Any?) = Unit

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = Unit

    override fun showMessage(messageParams: MessageParams) = Unit

    override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem> =
        throw UnsupportedOperationException()
}
