package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature that the client may announce in its capabilities. */
fun interface ClientFeature {
    fun isSupported(capabilities: ClientCapabilities): Boolean
}

object ClientFeatures {
    object TextDocument {
        val rename = ClientFeature { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature { it.textDocument?.linkedEditingRange != null }
    }
}
