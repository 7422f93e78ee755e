package dev.j_a.ide.lsp4j.jsonrpc

import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import java.util.concurrent.TimeUnit

/**
 * An lsp4j launcher over a server [process] that knows whether a shutdown was asked for: such a server
 * gets time to exit by itself when it is terminated.
 */
class ShutdownAwareLauncher<T>(val process: Process, localService: Any, remoteInterface: Class<T>) : Launcher<T> {
    @Volatile
    var isShutdownRequested = false
        private set

    private val launcher = Launcher.Builder<T>()
        .setLocalService(localService)
        .setRemoteInterface(remoteInterface)
        .setInput(process.inputStream)
        .setOutput(process.outputStream)
        .wrapMessages { consumer ->
            MessageConsumer { message ->
                if (message is RequestMessage && message.method == "shutdown") isShutdownRequested = true
                consumer.consume(message)
            }
        }
        .create()

    override fun startListening() = launcher.startListening()

    override fun getRemoteProxy(): T = launcher.remoteProxy

    override fun getRemoteEndpoint() = launcher.remoteEndpoint

    /**
     * Ends the process, and waits until it has ended. Its streams are left to the listener,
     * which reads to their end.
     */
    fun terminate() {
        if (!isShutdownRequested || !process.waitFor(EXIT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) process.toHandle().destroy()
        if (!process.waitFor(EXIT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) process.toHandle().destroyForcibly()
        process.waitFor()
    }

    private companion object {
        const val EXIT_TIMEOUT_SECONDS = 2L
    }
}
