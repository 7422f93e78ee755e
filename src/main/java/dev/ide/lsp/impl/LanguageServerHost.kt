package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.services.LanguageServer
import java.io.IOException
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException

/**
 * Starts the launched servers of a [ServerManager], launching a server whose start failed again a few times,
 * and stops them.
 */
internal class LanguageServerHost(private val manager: ServerManager) {
    /** Sends `initialize` and `initialized` to each server; a server that answered is running. */
    suspend fun startServers(servers: List<SuspendingServer<LanguageServer>>) = coroutineScope {
        for (server in servers) launch { start(server, 0) }
    }

    private suspend fun start(server: SuspendingServer<LanguageServer>, retries: Int) {
        try {
            val capabilities = ClientCapabilitiesFactory.createClientCapabilities()
            val result = server.suspendingServer.initialize(initializeParams(capabilities))
            server.suspendingServer.initialized()
            val configuration = LanguageServerConfiguration(
                server.descriptor, manager.project, server.suspendingServer, capabilities, result.capabilities,
            )
            manager.update(RunningServer(server.descriptor, configuration, server.launcher, server.scope, retries + 1))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            server.scope.cancel()
            server.launcher.terminate()
            retry(server.descriptor, e, retries)
        }
    }

    /** After [retries] starts of which the last failed with [cause]: launches the server again, or gives it up. */
    suspend fun retry(descriptor: LanguageServerDescriptor<LanguageServer>, cause: Throwable, retries: Int) {
        if (retries == MAX_RETRIES) {
            val errorCode = (cause as? ResponseErrorException)?.responseError?.code ?: ResponseErrorCode.UnknownErrorCode.value
            manager.update(FailedServer(descriptor, cause, errorCode))
            return
        }
        manager.update(RetryingServer(descriptor, retries + 1))
        delay(RETRY_DELAY_MILLIS)
        val server = try {
            manager.launch(descriptor)
        } catch (e: IOException) {
            return retry(descriptor, e, retries + 1)
        }
        start(server, retries + 1)
    }

    private fun initializeParams(capabilities: ClientCapabilities) = InitializeParams().apply {
        val root = Path.of(manager.project.basePath).toUri().toString()
        processId = ProcessHandle.current().pid().toInt()
        @Suppress("DEPRECATION")
        rootUri = root
        workspaceFolders = listOf(WorkspaceFolder(root, manager.project.name))
        this.capabilities = capabilities
    }

    /** Sends `shutdown` and `exit` to each server and ends its process; the server is then idle. */
    suspend fun stopServers(servers: List<SuspendingServer<LanguageServer>>) {
        for (server in servers) {
            server.scope.cancel()
            try {
                withTimeoutOrNull(SHUTDOWN_TIMEOUT_MILLIS) { server.suspendingServer.shutdown() }
                server.suspendingServer.exit()
            } catch (e: Exception) {
                // a server that cannot take these messages any more is ended all the same
            }
            server.launcher.terminate()
            manager.update(IdleServer(server.descriptor))
        }
    }

    private companion object {
        const val MAX_RETRIES = 3
        const val RETRY_DELAY_MILLIS = 500L
        const val SHUTDOWN_TIMEOUT_MILLIS = 2000L
    }
}
