package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * One kind of language server that a plug-in supports.
 */
abstract class LanguageServerSupport(val id: String) {
    /** Describes the server of this kind that serves [project]. */
    abstract fun createDescriptor(project: Project): LanguageServerDescriptor<*>
}
