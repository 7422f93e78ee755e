/*
 * Converts between LSP document URIs and local virtual files.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.TextDocumentIdentifier
import java.net.URI
import java.nio.file.Path

/** The URI of a document as LSP names it. */
class DocumentUri(val uri: String) {
    fun asIdentifier() = TextDocumentIdentifier(uri)

    /**
     * Only file URIs resolve, because Path.of throws for other schemes. Gives null when the local
     * file system has no such file.
     */
    fun findFile(): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(Path.of(URI(uri)))

    companion object {
        // Built from the file's NIO path, so the file must be on a local file system.
        fun of(file: VirtualFile) = DocumentUri(file.toNioPath().toUri().toString())
    }
}
