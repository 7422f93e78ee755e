// Stand-in of the IntelliJ Platform's project (the platform is served by no registry here):
// a folder with its project services, each created on first use from a constructor taking the project.
package com.intellij.openapi.project

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class Project(val basePath: String) {
    val name: String = Path.of(basePath).fileName.toString()
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(
        services.computeIfAbsent(serviceClass) { serviceClass.getConstructor(Project::class.java).newInstance(this) }
    )
}

/** Marks what works while indexes are being built. */
interface DumbAware
