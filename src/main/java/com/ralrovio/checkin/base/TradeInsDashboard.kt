package com.ralrovio.checkin.base

import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.keyvalue.CompositionLocalKey

/** The keys that the trade-ins dashboard gives the screens inside it. */
object TradeInsDashboard {
    /** The host that shows the dashboard's notifications. */
    object Notification : CompositionLocalKey<NotificationHostState>
}
