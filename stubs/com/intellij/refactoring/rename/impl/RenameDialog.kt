// Stand-in of the IntelliJ Platform's rename dialog (the platform is served by no registry here):
// asks for the new name, then renames the target.
package com.intellij.refactoring.rename.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.rename.api.RenameTarget

fun showDialogAndRename(project: Project, target: RenameTarget) {
    val newName = Messages.showInputDialog(project, "New name", "Rename", null, target.targetName, null) ?: return
    target.rename(project, newName)
}
