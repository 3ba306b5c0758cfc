/*
 * Keeps at most one notification in Compose state, so composables that read current recompose on
 * show and on dismiss; a new show simply replaces the one on screen.
 */
package com.ralrovio.checkin.base.uiControls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrovio.checkin.model.NotificationType

/** Holds the notification on show; [NotificationUI] draws it until it is dismissed. */
class NotificationHostState {
    data class Notification(val title: String, val message: String, val type: NotificationType)

    /**
     * Only this class writes it, and null means nothing is shown.
     */
    var current: Notification? by mutableStateOf(null)
        private set

    fun showNotification(title: String, message: String, type: NotificationType = NotificationType.SUCCESS) {
        current = Notification(title, message, type)
    }

    fun dismiss() {
        current = null
    }
}
