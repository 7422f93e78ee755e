// Stand-in of the IntelliJ Platform's data context and actions (the platform is served by no registry here).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

fun interface DataContext {
    fun getData(dataId: String): Any?
}

class DataKey<T>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?
}

object CommonDataKeys {
    val PROJECT = DataKey<Project>("project")
    val EDITOR = DataKey<Editor>("editor")
    val VIRTUAL_FILE = DataKey<VirtualFile>("virtualFile")
}

/**
 * Built from a data context alone; the platform's event also carries place and presentation.
 */
class AnActionEvent(val dataContext: DataContext) {
    val project: Project? get() = CommonDataKeys.PROJECT.getData(dataContext)

    fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)
}

abstract class AnAction {
    abstract fun actionPerformed(e: AnActionEvent)
}
