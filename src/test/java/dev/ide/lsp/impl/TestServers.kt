/*
 * Supplies fakes for the tests: a server support with a given command line, a running server put
 * into a project's manager, files written to disk and the data context an action reads. The fake
 * server is built from Java dynamic proxies that look only at the invoked method's name, so its
 * answers come from a table and not from a process.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

/** Serves `.ts` files with the server that [commandLine] starts. */
class CommandSupport(private val commandLine: List<String>) : LanguageServerSupport("test") {
    override fun createDescriptor(project: Project) =
        LanguageServerDescriptor(this, LanguageServer::class.java, commandLine, setOf("ts"))
}

/**
 * Makes [project]'s manager hold a running server with [capabilities], whose text document requests
 * answer from [answers] by method name.
 */
fun runningServer(project: Project, capabilities: ServerCapabilities, vararg answers: Pair<String, Any>): LanguageServerConfiguration<LanguageServer> {
    // With duplicate method names, toMap keeps the last pair.
    val byMethod = answers.toMap()
    // Every text document method returns a completed future of its table entry, or of null when
    // the method is not listed.
    val service = proxy<TextDocumentService> { CompletableFuture.completedFuture(byMethod[it]) }
    // Only getTextDocumentService answers; every other LanguageServer method returns null.
    val server = proxy<LanguageServer> { if (it == "getTextDocumentService") service else null }
    val descriptor = CommandSupport(emptyList()).createDescriptor(project)
    val configuration = LanguageServerConfiguration(descriptor, project, SuspendingLanguageServer(server), ClientCapabilities(), capabilities)
    // The state goes straight into the manager through update rather than launch.
    ServerManager.getInstance(project).update(RunningServer(descriptor, configuration, null, null, 1))
    return configuration
}

/**
 * Arguments are ignored, and reified T supplies the interface class at run time.
 */
private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

fun testFile(folder: Path, name: String, text: String) =
    LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(folder.resolve(name), text))!!

/** What the host hands an action for an editor of [file]. */
fun dataContext(project: Project, editor: Editor?, file: VirtualFile): DataContext {
    // Keys are the DataKey names, which is what DataKey.getData looks up; a null editor yields
    // null for the editor key.
    val data = mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file)
    return DataContext { data[it] }
}
