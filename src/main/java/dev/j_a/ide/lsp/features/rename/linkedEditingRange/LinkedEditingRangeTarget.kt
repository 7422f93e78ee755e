package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.openapi.project.Project
import com.intellij.refactoring.rename.api.RenameTarget
import dev.ide.lsp.impl.PositionEditApplier
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit

/**
 * The name at [offset] of a document whose server [serverId] linked its occurrences: renaming it writes
 * the new name into every linked range.
 */
class LinkedEditingRangeTarget(
    override val targetName: String,
    val uri: DocumentUri,
    val offset: Int,
    val serverId: String,
    val ranges: LinkedEditingRanges,
) : RenameTarget {
    override fun rename(project: Project, newName: String) {
        val server = LanguageServerManager.getInstance(project).findServerConfigurations { it.id == serverId }.firstOrNull() ?: return
        val edits = ranges.ranges.map { TextEdit(it, newName) }
        PositionEditApplier.applyWorkspaceEdit(server.positionEncoding, WorkspaceEdit(mapOf(uri.uri to edits)))
    }
}
