// Stands in for the push message service: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.ralrovio.checkin.repository.pusher.PusherRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch

class InMemoryPusherRepository(private val server: AdCentralServer) : PusherRepository {
    private val tradeIns = InMemoryTradeInsRepository(server)

    /** The server's push messages; while they are listened to, the customer's contracts folder is read every second. */
    override val pusherEvents: Flow<Any?> = channelFlow {
        val listening = CompletableDeferred<Unit>()
        launch {
            listening.await()
            while (true) {
                tradeIns.readContractsFolder()
                delay(1000)
            }
        }
        server.pushMessages.onSubscription { listening.complete(Unit) }.collect { send(it) }
    }
}
