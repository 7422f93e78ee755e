package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import org.eclipse.lsp4j.services.LanguageServer

/**
 * How the server of a [LanguageServerSupport] is started, which files it serves and how the client works with it.
 */
open class LanguageServerDescriptor<T : LanguageServer>(
    val serverSupport: LanguageServerSupport,
    /** The interface of the server's remote proxy. */
    val serverInterface: Class<T>,
    /** The command that starts the server process, talking LSP over its standard input and output. */
    val commandLine: List<String>,
    private val fileExtensions: Set<String>,
) {
    open val clientCustomization = ClientCustomization()

    open fun isSupported(file: VirtualFile): Boolean = file.extension in fileExtensions
}
