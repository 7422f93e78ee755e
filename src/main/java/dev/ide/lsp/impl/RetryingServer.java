/*
 * Immutable state for a server that is being retried, pairing its descriptor with a retry count;
 * like the other states, it derives support and id from the descriptor.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.LanguageServerSupport;
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;

public final class RetryingServer implements ServerState {
    private final LanguageServerDescriptor<?> descriptor;
    /**
     * Kept exactly as passed to the constructor, with no bounds check.
     */
    private final int retries;

    public RetryingServer(LanguageServerDescriptor<?> descriptor, int retries) {
        this.descriptor = descriptor;
        this.retries = retries;
    }

    @Override
    public LanguageServerDescriptor<?> getDescriptor() {
        return descriptor;
    }

    public final int getRetries() {
        return retries;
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
