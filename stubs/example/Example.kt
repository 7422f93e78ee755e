// The example: it plays the host's part, with one server support that starts typescript-language-server.
// Usage: <project folder> [rename|type-definition|signature-help <file> <line>:<column>]
package example

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import dev.ide.lsp.features.signatureHelp.SignatureHelpHandler
import dev.ide.lsp.impl.FailedServer
import dev.ide.lsp.impl.RetryingServer
import dev.ide.lsp.impl.ServerManager
import dev.ide.lsp.impl.SuspendingServer
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.features.rename.LanguageServerRenamerFactory
import dev.j_a.ide.lsp.features.typeDefinition.GotoTypeDefinitionAction
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/** TypeScript and JavaScript files, served by the typescript-language-server that stubs/package.json installs. */
object TypeScriptSupport : LanguageServerSupport("typescript") {
    private val server = Path.of(System.getProperty("example.server", "stubs/node_modules/.bin/typescript-language-server"))

    override fun createDescriptor(project: Project) = LanguageServerDescriptor(
        this, LanguageServer::class.java, listOf(server.toAbsolutePath().toString(), "--stdio"), setOf("ts", "js"),
    )
}

fun main(args: Array<String>) {
    if (args.size != 1 && args.size != 4) {
        println("Usage: <project folder> [rename|type-definition|signature-help <file> <line>:<column>]")
        exitProcess(2)
    }
    val root = Path.of(args[0]).toAbsolutePath().normalize()
    val project = Project(root.toString())
    val manager = ServerManager.getInstance(project)
    manager.projectOpened(listOf(TypeScriptSupport))
    while (manager.serverStates.any { it is SuspendingServer<*> || it is RetryingServer }) Thread.sleep(100)
    printStates("Opened", manager)
    if (args.size == 4) {
        try {
            SwingUtilities.invokeAndWait { runCommand(project, args[1], root.resolve(args[2]), args[3]) }
        } catch (e: Exception) {
            println("${args[1]} failed: ${e.cause ?: e}")
        }
    }
    manager.projectClosed()
    printStates("Closed", manager)
    exitProcess(0)
}

private fun runCommand(project: Project, command: String, path: Path, lineColumn: String) {
    val file = LocalFileSystem.getInstance().findFileByNioFile(path) ?: error("No file $path")
    val (line, column) = lineColumn.split(':').map(String::toInt)
    val text = FileDocumentManager.getInstance().getDocument(file).text
    val offset = text.lineSequence().take(line - 1).sumOf { it.length + 1 } + column - 1
    val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, offset), true)
    val data = mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file)
    val dataContext = DataContext { data[it] }
    when (command) {
        "rename" -> {
            val renamer = LanguageServerRenamerFactory().createRenamers(dataContext).firstOrNull()
            if (renamer == null) println("No renamer for $path") else renamer.performRename()
            println("$path now reads:\n${FileDocumentManager.getInstance().getDocument(file).text}")
        }
        "type-definition" -> GotoTypeDefinitionAction().actionPerformed(AnActionEvent(dataContext))
        "signature-help" -> SignatureHelpHandler().actionPerformed(AnActionEvent(dataContext))
        else -> println("Unknown command $command")
    }
    val selected = FileEditorManager.getInstance(project).selectedTextEditor ?: return
    println("Caret: ${FileDocumentManager.getInstance().getFile(selected.document)} at offset ${selected.caretModel.offset}")
}

private fun printStates(title: String, manager: ServerManager) {
    for (state in manager.serverStates) {
        val cause = (state as? FailedServer)?.let { " (error code ${it.errorCode}: ${it.cause})" } ?: ""
        println("$title: server ${state.serverId} is ${state.javaClass.simpleName}$cause")
    }
}
