package com.ralrovio.checkin.repository.pusher

/** The store's push messages (buy-back updates that other terminals and the customer's phone send). */
interface PusherRepository {
}
