// Stands in for the push message service: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.ralrovio.checkin.repository.pusher.PusherRepository

class InMemoryPusherRepository(private val server: AdCentralServer) : PusherRepository {
}
