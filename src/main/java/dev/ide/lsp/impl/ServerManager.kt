/*
 * Tracks one state per server descriptor in a concurrent map, which both this class and its
 * LanguageServerHost update. Opening a project launches each server process and hands the launched
 * servers to the host to start. Servers whose launch failed go straight to the host's retries.
 * Closing a project cancels every pending coroutine, stops whatever is still launched or running,
 * and turns servers that are waiting to retry into idle ones. Only servers that finished
 * `initialize` are visible to features through findServerConfigurations. The type definition
 * lookup reads the first location that its request puts into a channel.
 */
package dev.ide.lsp.impl

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.services.LanguageServer
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * The language servers of one project: the state of each, their launch, start and stop,
 * and the type definitions asked of them.
 */
class ServerManager(val project: Project) : LanguageServerManager {
    /**
     * The map is keyed by descriptor, so each update replaces the state held for the same
     * descriptor.
     */
    private val states = ConcurrentHashMap<LanguageServerDescriptor<*>, ServerState>()
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The host calls back into update and launch on this manager.
     */
    private val host = LanguageServerHost(this)

    /**
     * This is a copy, so later updates do not change a list already returned.
     */
    val serverStates: List<ServerState> get() = states.values.toList()

    internal fun update(state: ServerState) {
        states[state.descriptor] = state
    }

    /** Launches the servers of [supports] for the opened project and starts them. */
    fun projectOpened(supports: List<LanguageServerSupport>) {
        // Servers whose launch threw are left out of the list to start, because the retry path
        // handles them instead.
        val servers = supports.mapNotNull { support ->
            @Suppress("UNCHECKED_CAST")
            val descriptor = support.createDescriptor(project) as LanguageServerDescriptor<LanguageServer>
            // The idle state is recorded first, so the descriptor has a state even when launch
            // throws. A successful launch replaces it.
            update(IdleServer(descriptor))
            try {
                launch(descriptor)
            } catch (e: IOException) {
                // With retries at 0, the host records RetryingServer(1), waits, and launches
                // again.
                scope.launch { host.retry(descriptor, e, 0) }
                null
            }
        }
        // The launched servers are started on the manager's scope once every launch has been
        // tried.
        scope.launch(block = StartServersLambda(host, servers))
    }

    /** Stops the servers of the closed project. */
    fun projectClosed() = runBlocking {
        // Each server scope's job is a child of this job, so server scopes are cancelled here as
        // well, together with pending retries, starts and lookups.
        scope.coroutineContext.job.children.forEach { it.cancelAndJoin() }
        // This runs inside runBlocking, so the caller waits until every launched or running server
        // has been stopped.
        StopServersLambda(host, states.values.mapNotNull(::launchedServer))(this)
        // a server whose next start was called off has no process left
        states.replaceAll { _, state -> if (state is RetryingServer) IdleServer(state.descriptor) else state }
    }

    /**
     * Turns a launched or running state into the shape that stopping takes. Idle, retrying and
     * failed states give null and are skipped.
     */
    @Suppress("UNCHECKED_CAST")
    private fun launchedServer(state: ServerState) = when (state) {
        is SuspendingServer<*> -> state as SuspendingServer<LanguageServer>
        is RunningServer<*> -> (state as RunningServer<LanguageServer>).let {
            // A running server is rebuilt from its configuration's proxy and its own launcher and
            // scope.
            SuspendingServer(it.descriptor, it.configuration.suspendingServer, it.launcher, it.scope)
        }
        else -> null
    }

    /** Starts the process of [descriptor]'s server and listens to it. */
    internal fun launch(descriptor: LanguageServerDescriptor<LanguageServer>): SuspendingServer<LanguageServer> {
        // The server's standard error goes to this process's own standard error, while standard
        // input and output carry LSP. start throws IOException when the command cannot run, and
        // callers catch it.
        val process = ProcessBuilder(descriptor.commandLine).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val launcher = ShutdownAwareLauncher(process, LanguageServerClient(descriptor), descriptor.serverInterface)
        launcher.startListening()
        // A SupervisorJob whose parent is the manager's job: cancelling this server scope leaves
        // the manager and other servers alone, and cancelling the manager cancels this scope.
        val serverScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))
        val server = SuspendingServer(descriptor, SuspendingLanguageServer(launcher.remoteProxy), launcher, serverScope)
        // The state stays launched until the host records the server as running, failed or
        // retrying.
        update(server)
        return server
    }

    /**
     * Only RunningServer states count. With several matches, the order comes from the map's
     * iteration, so firstOrNull does not pick a fixed server.
     */
    override fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean) =
        states.values.filterIsInstance<RunningServer<*>>().map { it.configuration }.filter(predicate)

    /** Goes to the type definition of the symbol at the caret of the selected editor. */
    fun execute(project: Project, requestFocus: Boolean) {
        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
        val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return
        // The caret offset is read on the calling thread before the modal progress starts.
        val offset = editor.caretModel.offset
        val target = runWithModalProgressBlocking(project, "Finding the type definition") {
            findTypeDefinition(file, editor.document, offset)
        }
        if (target == null) {
            HintManager.getInstance().showErrorHint(editor, "No type definition found")
        } else {
            FileEditorManager.getInstance(project).openTextEditor(target, requestFocus)
        }
    }

    private suspend fun findTypeDefinition(file: VirtualFile, document: Document, offset: Int): OpenFileDescriptor? {
        val server = findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.typeDefinition, null)
        }.firstOrNull() ?: return null
        val position = readAction { server.positionEncoding.offsetToPosition(document, offset) }
        val params = TypeDefinitionParams(DocumentUri.of(file).asIdentifier(), position)
        // An unlimited channel means send never suspends.
        val locations = Channel<Location>(Channel.UNLIMITED)
        // Location lists pass through unchanged, and each link becomes a Location at its target
        // selection range. A null result sends nothing. Closing the channel lets the receiver see
        // the end.
        val request: suspend (PartialResultParams) -> Unit = {
            val result = server.sendRequestAsync { it.textDocumentService.typeDefinition(params) }
            result?.map({ it }, { links -> links.map { Location(it.targetUri, it.targetSelectionRange) } })
                ?.forEach { locations.send(it) }
            locations.close()
        }
        scope.launch(block = PartialResultLambda(request, params, locations))
        // Only the first location is used, and a channel closed while empty gives null.
        val location = locations.receiveCatching().getOrNull() ?: return null
        val targetFile = DocumentUri(location.uri).findFile() ?: return null
        val targetDocument = FileDocumentManager.getInstance().getDocument(targetFile)
        // The server's encoding maps the LSP position back to an offset in the target document.
        val targetOffset = readAction { server.positionEncoding.positionToOffset(targetDocument, location.range.start) }
        return OpenFileDescriptor(project, targetFile, targetOffset)
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ServerManager = project.getService(ServerManager::class.java)
    }
}
