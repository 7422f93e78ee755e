/*
 * Immutable state for a live server, typed by its LSP4J server interface T so that the descriptor,
 * configuration and launcher all refer to the same T. It bundles the launcher, a coroutine scope
 * and an attempt number, and takes support and id from the descriptor via ServerStateUtils.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.LanguageServerConfiguration;
import dev.j_a.ide.lsp.api.LanguageServerSupport;
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher;

import kotlinx.coroutines.CoroutineScope;

import org.eclipse.lsp4j.services.LanguageServer;

/**
 * Because T is shared by the descriptor, configuration and launcher, getDescriptor narrows the
 * interface's wildcard return type to LanguageServerDescriptor<T>.
 */
public final class RunningServer<T extends LanguageServer> implements ServerState {
    private final LanguageServerDescriptor<T> descriptor;
    private final LanguageServerConfiguration<T> configuration;
    private final ShutdownAwareLauncher<T> launcher;
    private final CoroutineScope scope;
    /**
     * Stored unchanged; this class does not compare it with the retry count held by
     * RetryingServer.
     */
    private final int attempt;

    public RunningServer(
            LanguageServerDescriptor<T> descriptor,
            LanguageServerConfiguration<T> configuration,
            ShutdownAwareLauncher<T> launcher,
            CoroutineScope scope,
            int attempt
    ) {
        this.descriptor = descriptor;
        this.configuration = configuration;
        this.launcher = launcher;
        this.scope = scope;
        this.attempt = attempt;
    }

    @Override
    public LanguageServerDescriptor<T> getDescriptor() {
        return descriptor;
    }

    public final LanguageServerConfiguration<T> getConfiguration() {
        return configuration;
    }

    public final ShutdownAwareLauncher<T> getLauncher() {
        return launcher;
    }

    public final CoroutineScope getScope() {
        return scope;
    }

    public final int getAttempt() {
        return attempt;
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
