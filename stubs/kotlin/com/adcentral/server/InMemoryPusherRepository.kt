// Stands in for the push message service: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.ralrovio.checkin.repository.pusher.PusherRepository
import kotlinx.coroutines.flow.Flow

class InMemoryPusherRepository(private val server: AdCentralServer) : PusherRepository {
    override val pusherEvents: Flow<Any?> = server.pushMessages
}
