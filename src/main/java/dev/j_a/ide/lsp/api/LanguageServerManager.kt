package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.ServerManager

/**
 * The language servers of a project.
 */
interface LanguageServerManager {
    /** The running servers that [predicate] accepts. */
    fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>>

    companion object {
        fun getInstance(project: Project): LanguageServerManager = ServerManager.getInstance(project)
    }
}
