package com.ralrovio.tradeins.purchase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Exposes the buy-back push messages by filtering events from the upstream push flow. */
class BuyBackPushFilterFlow(
    private val upstream: Flow<Any?>
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect starts its own upstream collection and wraps that collector, so filtering
        // is per subscriber.
        upstream.collect(BuyBackPushFilterCollector(collector))
    }
}
