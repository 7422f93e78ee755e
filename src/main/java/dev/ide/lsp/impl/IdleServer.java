/*
 * Immutable state for a server known only by its descriptor, with no launcher, scope or error
 * attached; support and id are read through the descriptor by ServerStateUtils.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.LanguageServerSupport;
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;

public final class IdleServer implements ServerState {
    private final LanguageServerDescriptor<?> descriptor;

    public IdleServer(LanguageServerDescriptor<?> descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public LanguageServerDescriptor<?> getDescriptor() {
        return descriptor;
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
