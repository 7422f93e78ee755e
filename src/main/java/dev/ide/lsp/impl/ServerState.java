/*
 * Sealed set of the five server states; each one exposes its descriptor plus the support and id
 * derived from it.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.LanguageServerSupport;
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;

/**
 * Discrete states of a managed language server.
 */
public sealed interface ServerState permits FailedServer, RetryingServer, RunningServer, SuspendingServer, IdleServer {
    LanguageServerSupport getServerSupport();

    String getServerId();

    LanguageServerDescriptor<?> getDescriptor();
}
