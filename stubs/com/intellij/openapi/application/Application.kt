// Stand-in of the IntelliJ Platform's application, event thread and read actions
// (the platform is served by no registry here). The event thread is the AWT one.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext

class Application {
    var isUnitTestMode = false
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication() = application
}

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

/** The platform runs [action] under its read lock; this stand-in has no lock. */
suspend fun <T> readAction(action: () -> T): T = action()
