package com.ralrovio.checkin.base

import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.keyvalue.CompositionLocalKey

/** The keys that the tickets (check-in) dashboard gives the screens inside it. */
object TicketsDashboard {
    /** The host that shows the dashboard's notifications. */
    object Notification : CompositionLocalKey<NotificationHostState>
}
