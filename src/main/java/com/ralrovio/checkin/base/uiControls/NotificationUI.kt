/*
 * Renders the host state's single notification as a coloured, clickable panel and clears it
 * through the same host state after a delay. The host state and this composable together make a
 * banner that expires by itself: the state only stores the notification, and this composable owns
 * both the timer and the click that call dismiss.
 */
package com.ralrovio.checkin.base.uiControls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrovio.checkin.model.NotificationType
import kotlinx.coroutines.delay

/** Draws the current notification of [notificationHostState]; it goes after 4 s or on a click. */
@Composable
fun NotificationUI(notificationHostState: NotificationHostState, modifier: Modifier = Modifier) {
    // While no notification is set, nothing is composed, and the early return also leaves out the
    // timer effect.
    val notification = notificationHostState.current ?: return
    // Keyed on the notification, which is a data class, so showing a different notification
    // restarts the 4000 ms timer. Replacing it with one of equal title, message and type keeps the
    // running timer.
    LaunchedEffect(notification) {
        delay(4000)
        notificationHostState.dismiss()
    }
    // The when has to cover every NotificationType, and INFO and WAIT share one colour.
    val color = when (notification.type) {
        NotificationType.SUCCESS -> Color(0xFF2E7D32)
        NotificationType.ERROR -> Color(0xFFC62828)
        NotificationType.WARNING -> Color(0xFFEF6C00)
        NotificationType.INFO, NotificationType.WAIT -> Color(0xFF1565C0)
    }
    Column(
        modifier.width(360.dp).background(color).clickable { notificationHostState.dismiss() }.padding(16.dp)
    ) {
        Text(notification.title, color = Color.White, fontWeight = FontWeight.Bold)
        Text(notification.message, color = Color.White)
    }
}
