/*
 * Offers rename through language servers when some running server's descriptor serves the selected
 * file. It returns a single choosing renamer, built from the data context, or nothing.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerManager

/** Offers the rename through language servers for the files that a running server serves. */
class LanguageServerRenamerFactory : RenamerFactory {
    override fun createRenamers(dataContext: DataContext): Collection<Renamer> {
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return emptyList()
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return emptyList()
        // Only the descriptor's file check is applied here, not whether the server announced
        // rename.
        val servers = LanguageServerManager.getInstance(project).findServerConfigurations { it.descriptor.isSupported(file) }
        // One renamer, however many servers match.
        return if (servers.isEmpty()) emptyList() else listOf(LanguageServerChoosingRenamer(dataContext))
    }
}
