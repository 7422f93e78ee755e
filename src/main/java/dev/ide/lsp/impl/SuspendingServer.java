/*
 * Immutable state for a server wrapped in a SuspendingLanguageServer, keeping the wrapper, the
 * launcher and a coroutine scope under the same server type T. Unlike RunningServer, it carries no
 * configuration or attempt number. Support and id are derived from the descriptor through
 * ServerStateUtils.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.LanguageServerSupport;
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer;
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher;

import kotlinx.coroutines.CoroutineScope;

import org.eclipse.lsp4j.services.LanguageServer;

public final class SuspendingServer<T extends LanguageServer> implements ServerState {
    private final LanguageServerDescriptor<T> descriptor;
    /**
     * Shares T with the descriptor and launcher, so code that matches on this state gets the
     * wrapper and launcher typed for the same server interface.
     */
    private final SuspendingLanguageServer<T> suspendingServer;
    private final ShutdownAwareLauncher<T> launcher;
    private final CoroutineScope scope;

    public SuspendingServer(
            LanguageServerDescriptor<T> descriptor,
            SuspendingLanguageServer<T> suspendingServer,
            ShutdownAwareLauncher<T> launcher,
            CoroutineScope scope
    ) {
        this.descriptor = descriptor;
        this.suspendingServer = suspendingServer;
        this.launcher = launcher;
        this.scope = scope;
    }

    @Override
    public LanguageServerDescriptor<T> getDescriptor() {
        return descriptor;
    }

    public final SuspendingLanguageServer<T> getSuspendingServer() {
        return suspendingServer;
    }

    public final ShutdownAwareLauncher<T> getLauncher() {
        return launcher;
    }

    public final CoroutineScope getScope() {
        return scope;
    }

    @Override
    public LanguageServerSupport getServerSupport() {
        return ServerStateUtils.supportOf(this);
    }

    @Override
    public String getServerId() {
        return ServerStateUtils.idOf(this);
    }
}
