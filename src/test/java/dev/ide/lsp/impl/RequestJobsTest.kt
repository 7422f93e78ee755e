/*
 * Drives two editor actions and one partial-result helper against the fake server from
 * TestServers, then checks what lands in the stubbed editor or on standard output. Each editor
 * test builds a project on its own temporary folder and installs a running server whose text
 * document requests answer from a fixed table. It then opens an editor with its caret at a chosen
 * offset and fires the action on the AWT event thread, and reads the result back from the selected
 * editor or from captured output.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import dev.ide.lsp.features.signatureHelp.SignatureHelpHandler
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.typeDefinition.GotoTypeDefinitionAction
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpOptions
import org.eclipse.lsp4j.SignatureInformation
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import javax.swing.SwingUtilities

class RequestJobsTest {
    @TempDir
    lateinit var folder: Path

    @Test
    fun `go to type definition opens the editor of the first target the server links`() {
        // A fresh project per test gives fresh project services, but documents and files are
        // shared singletons, so each test writes its files into its own temporary folder.
        val project = Project(folder.toString())
        val shapes = testFile(folder, "shapes.ts", "export interface Shape {}\n")
        val main = testFile(folder, "main.ts", "const s: Shape = {};\n")
        // The selection range starts at column 17, where "Shape" begins in "export interface Shape
        // {}", while the full target range starts at 0; the caret check below expects 17, so the
        // selection start is the one that counts.
        val link = LocationLink(DocumentUri.of(shapes).uri, Range(Position(0, 0), Position(0, 25)), Range(Position(0, 17), Position(0, 22)))
        runningServer(
            project, ServerCapabilities().apply { setTypeDefinitionProvider(true) },
            "typeDefinition" to Either.forRight<List<Location>, List<LocationLink>>(listOf(link)),
        )

        // invokeAndWait returns only after the action has run on the event thread, so the checks
        // below see what the action left behind.
        SwingUtilities.invokeAndWait {
            val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, main, 10), true)
            GotoTypeDefinitionAction().actionPerformed(AnActionEvent(dataContext(project, editor, main)))
        }

        // The action has to replace the selected editor of main.ts with one of shapes.ts; the !!
        // fails only if nothing is selected at all.
        val selected = FileEditorManager.getInstance(project).selectedTextEditor!!
        assertEquals(shapes, FileDocumentManager.getInstance().getFile(selected.document))
        assertEquals(17, selected.caretModel.offset)
    }

    @Test
    fun `signature help shows the label of the active signature`() {
        val project = Project(folder.toString())
        val main = testFile(folder, "main.ts", "scale(square, 2);\n")
        // Active signature 1 in the answer picks the second, two-parameter label, so a handler
        // that always showed the first signature would fail the check.
        val signatures = listOf(SignatureInformation("scale(shape: Shape): number"), SignatureInformation("scale(shape: Shape, factor: number): number"))
        runningServer(
            project, ServerCapabilities().apply { signatureHelpProvider = SignatureHelpOptions() },
            "signatureHelp" to SignatureHelp(signatures, 1, 1),
        )
        // The stubbed hint manager prints hints to standard output, so output is swapped for this
        // buffer around the action and restored in finally even when invokeAndWait throws.
        val output = ByteArrayOutputStream()
        val standardOutput = System.out

        System.setOut(PrintStream(output, true))
        try {
            SwingUtilities.invokeAndWait {
                // Offset 14 of "scale(square, 2);" is the "2", the second argument.
                val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, main, 14), true)
                SignatureHelpHandler().actionPerformed(AnActionEvent(dataContext(project, editor, main)))
            }
        } finally {
            System.setOut(standardOutput)
        }

        assertEquals("Hint: scale(shape: Shape, factor: number): number", output.toString().trim())
    }

    @Test
    fun `a partial result request leaves its channel to the results, and closes it when it fails`() {
        val params = TypeDefinitionParams()
        val results = Channel<String>(Channel.UNLIMITED)
        // The lambda is invoked with runBlocking's scope; the unlimited channel lets send finish
        // without a waiting receiver, so tryReceive afterwards finds the value.
        runBlocking { PartialResultLambda({ results.send("found") }, params, results)(this) }
        assertEquals("found", results.tryReceive().getOrNull())
        assertFalse(results.isClosedForReceive)

        val failing = Channel<String>(Channel.UNLIMITED)
        // error() throws IllegalStateException, which must escape runBlocking and leave the
        // channel closed.
        assertThrows<IllegalStateException> { runBlocking { PartialResultLambda({ error("no answer") }, params, failing)(this) } }
        assertTrue(failing.isClosedForReceive)
    }
}
