// Stand-in of the IntelliJ Platform's refactoring messages (the platform is served by no registry here):
// it holds none of the platform's texts and answers with the key.
package com.intellij.refactoring

object RefactoringBundle {
    @JvmStatic
    fun message(key: String): String = key
}
