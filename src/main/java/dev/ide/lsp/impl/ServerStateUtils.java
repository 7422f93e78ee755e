/*
 * Shared helpers that derive support and id from a state's descriptor; each shown state class
 * delegates here.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.LanguageServerSupport;

public final class ServerStateUtils {
    public static LanguageServerSupport supportOf(ServerState serverState) {
        return serverState.getDescriptor().getServerSupport();
    }

    public static String idOf(ServerState serverState) {
        return serverState.getDescriptor().getServerSupport().getId();
    }
}
