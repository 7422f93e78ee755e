// Stand-in of the IntelliJ Platform's modal progress (the platform is served by no registry here):
// runs the action on a background thread and keeps the event queue pumping until it ends.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.awt.EventQueue
import java.awt.Toolkit

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    val result = CoroutineScope(Dispatchers.Default).async(block = action)
    // posted as an event, the exit can only run once the loop is entered
    result.invokeOnCompletion { EventQueue.invokeLater { loop.exit() } }
    loop.enter()
    return runBlocking { result.await() }
}
