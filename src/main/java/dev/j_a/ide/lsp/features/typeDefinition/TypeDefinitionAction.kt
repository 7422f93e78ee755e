package dev.j_a.ide.lsp.features.typeDefinition

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.ServerManager

/** Goes to the type definition of the symbol at the caret. */
interface TypeDefinitionAction {
    fun performAction(project: Project, editor: Editor)
}

/** The action the host calls, on the event thread, to go to a type definition. */
class GotoTypeDefinitionAction : AnAction(), DumbAware {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        ServerTypeDefinitionAction(ServerManager.getInstance(project)).performAction(project, editor)
    }
}
