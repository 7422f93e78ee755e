/*
 * Runs the server manager against real processes. One test launches the installed
 * typescript-language-server, closes the project and checks that the process exited; the other
 * points at a missing executable and samples the manager's state until it reports failure.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.nio.file.Path

class ServerLifecycleTest {
    private companion object {
        /**
         * An exit status of 0 is taken as the server ending on its own after shutdown.
         */
        const val EXITED_BY_ITSELF = 0
    }

    @TempDir
    lateinit var folder: Path

    @Test
    fun `closing the project stops a launched server, which exits, and leaves it idle`() {
        val project = Project(folder.toString())
        val manager = ServerManager.getInstance(project)
        // Resolved against the working directory, so the server must be installed under
        // stubs/node_modules.
        val command = listOf(Path.of("stubs/node_modules/.bin/typescript-language-server").toAbsolutePath().toString(), "--stdio")
        val server = manager.launch(CommandSupport(command).createDescriptor(project))

        manager.projectClosed()

        assertInstanceOf(IdleServer::class.java, manager.serverStates.single())
        assertTrue(server.launcher.isShutdownRequested)
        assertEquals(EXITED_BY_ITSELF, server.launcher.process.exitValue())
    }

    @Test
    fun `a server whose command does not exist is retried, then fails with the cause`() {
        val manager = ServerManager.getInstance(Project(folder.toString()))
        val seen = mutableListOf<ServerState>()

        manager.projectOpened(listOf(CommandSupport(listOf(folder.resolve("no-such-server").toString()))))
        // 20_000_000_000 ns caps the polling at 20 seconds.
        val deadline = System.nanoTime() + 20_000_000_000
        while (seen.lastOrNull() !is FailedServer && System.nanoTime() < deadline) {
            // Sampled every 10 ms; distinct() below folds repeated samples, so the expected [1, 2,
            // 3] is the order of retry counts seen.
            seen += manager.serverStates.single()
            Thread.sleep(10)
        }
        // Closed before the assertions, so the manager is stopped whatever they find.
        manager.projectClosed()

        assertEquals(listOf(1, 2, 3), seen.filterIsInstance<RetryingServer>().map { it.retries }.distinct())
        val failed = assertInstanceOf(FailedServer::class.java, seen.last())
        assertInstanceOf(IOException::class.java, failed.cause)
        assertEquals(ResponseErrorCode.UnknownErrorCode.value, failed.errorCode)
    }
}
