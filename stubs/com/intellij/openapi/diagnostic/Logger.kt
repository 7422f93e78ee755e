// Stand-in of the IntelliJ Platform's logger (the platform is served by no registry here): writes to standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
    fun info(message: String) = System.err.println("INFO [$category] $message")

    companion object {
        @JvmStatic
        fun getInstance(category: String) = Logger(category)
    }
}
