// Stand-in of the IntelliJ Platform's message dialogs (the platform is served by no registry here):
// the input dialog asks on the console.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon

object Messages {
    /** [validator] is the platform's input validator; this stand-in takes none. */
    @JvmStatic
    fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?, initialValue: String?, validator: Any?): String? {
        print("$title: $message [$initialValue] ")
        return readlnOrNull()?.ifBlank { initialValue }
    }
}
