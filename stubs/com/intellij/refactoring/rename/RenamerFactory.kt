// Stand-in of the IntelliJ Platform's renamer factory (the platform is served by no registry here).
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext

interface RenamerFactory {
    fun createRenamers(dataContext: DataContext): Collection<Renamer>
}
