/*
 * Adapts a partial-result handler into a suspend function of CoroutineScope, so it can serve as a
 * coroutine body; the scope argument is unused.
 */
package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams

// Runs the action and closes the channel if it fails.
internal class PartialResultLambda(
    private val action: suspend (PartialResultParams) -> Unit,
    private val params: PartialResultParams,
    private val channel: Channel<*>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            action(params)
        } catch (cause: Throwable) {
            channel.close()
            // Rethrowing after the close keeps the failure visible to the launching coroutine.
            throw cause
        }
    }
}
