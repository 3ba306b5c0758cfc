package com.ralrovio.checkin.repository.pusher

import kotlinx.coroutines.flow.Flow

/** The store's push messages (buy-back updates that other terminals and the customer's phone send). */
interface PusherRepository {
    /** Every message pushed to this store, as it arrives. */
    val pusherEvents: Flow<Any?>
}
