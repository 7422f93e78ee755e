/*
 * Wraps a server list as a coroutine body that hands it to host.stopServers once, ignoring the
 * supplied scope.
 */
package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.services.LanguageServer

internal class StopServersLambda(
    private val host: LanguageServerHost,
    private val servers: List<SuspendingServer<LanguageServer>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        host.stopServers(servers)
    }
}
