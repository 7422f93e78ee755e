/*
 * Immutable state recording a language server that failed, holding its descriptor, the throwable
 * and an integer error code; support and id are both derived from the descriptor through
 * ServerStateUtils.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.LanguageServerSupport;
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;

public final class FailedServer implements ServerState {
    private final LanguageServerDescriptor<?> descriptor;
    private final Throwable cause;
    /**
     * Stored as given with no range check, so its meaning is set by whichever caller builds this
     * state.
     */
    private final int errorCode;

    public FailedServer(LanguageServerDescriptor<?> descriptor, Throwable cause, int errorCode) {
        this.descriptor = descriptor;
        this.cause = cause;
        this.errorCode = errorCode;
    }

    @Override
    public LanguageServerDescriptor<?> getDescriptor() {
        return descriptor;
    }

    public final Throwable getCause() {
        return cause;
    }

    public final int getErrorCode() {
        return errorCode;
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
