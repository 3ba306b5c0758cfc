package com.ralrovio.tradeins.purchase

import com.ralrovio.checkin.server.model.push.StorePushMessage
import kotlinx.coroutines.flow.FlowCollector

/** Wraps [downstream] so that it only receives [StorePushMessage.BuyBackPushMessage] instances from a flow of any type. */
class BuyBackPushFilterCollector(
    private val downstream: FlowCollector<Any?>
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // Anything else, including null, is dropped without reaching downstream and without error.
        if (value is StorePushMessage.BuyBackPushMessage) {
            downstream.emit(value)
        }
    }
}
