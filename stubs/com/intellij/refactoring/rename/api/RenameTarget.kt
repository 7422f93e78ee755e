// Stand-in of the IntelliJ Platform's rename target (the platform is served by no registry here).
package com.intellij.refactoring.rename.api

import com.intellij.openapi.project.Project

interface RenameTarget {
    val targetName: String

    /** Writes [newName] where the target stands; the platform does this through its usage searchers. */
    fun rename(project: Project, newName: String)
}
