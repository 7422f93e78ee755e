package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A feature that a server may announce in its capabilities. */
fun interface ServerFeature {
    fun isSupported(capabilities: ServerCapabilities): Boolean
}

object ServerFeatures {
    object TextDocument {
        val rename = ServerFeature { isEnabled(it.renameProvider) }
        val prepareRename = ServerFeature { it.renameProvider?.right?.prepareProvider == true }
        val linkedEditingRange = ServerFeature { isEnabled(it.linkedEditingRangeProvider) }
        val typeDefinition = ServerFeature { isEnabled(it.typeDefinitionProvider) }
        val signatureHelp = ServerFeature { it.signatureHelpProvider != null }
    }

    /** A provider is either a flag or the options of an enabled feature. */
    private fun isEnabled(provider: Either<Boolean, *>?) = provider?.map({ it }, { true }) == true
}
