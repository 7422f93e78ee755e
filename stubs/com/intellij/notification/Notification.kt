// Stand-in of the IntelliJ Platform's notifications (the platform is served by no registry here): prints them.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { ERROR }

class Notification(private val groupId: String, private val title: String, private val content: String, private val type: NotificationType) {
    fun notify(project: Project?) = println("$type notification [$groupId] $title: $content")
}

class NotificationGroup(private val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}
