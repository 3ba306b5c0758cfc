package com.ralrovio.tradeins.purchase

import com.ralrovio.checkin.repository.pusher.PusherRepository
import com.ralrovio.checkin.server.model.push.StorePushMessage
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/** Subscribes to push events and forwards only BuyBack messages. */
class BuyBackPushSubscriber(
    private val pusherRepository: PusherRepository,
    private val buybackUuid: String,
    private val model: BuyBackPurchaseScreenModel
) {
    /** Starts collecting push events and delegates handling to [handleBuyBackPushMessage]. */
    suspend fun subscribe() {
        // Suspends until the push flow completes or the caller is cancelled; each message is
        // handled before the next is read.
        BuyBackPushFilterFlow(pusherRepository.pusherEvents)
            .onEach { model.handleBuyBackPushMessage(buybackUuid, it as StorePushMessage.BuyBackPushMessage) }
            .collect()
    }
}
