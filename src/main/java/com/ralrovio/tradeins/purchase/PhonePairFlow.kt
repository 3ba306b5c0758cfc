package com.ralrovio.tradeins.purchase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow wrapper that maps each state emission to the phone pair for a downstream collector. */
class PhonePairFlow(
    private val upstream: Flow<Any?>
) : Flow<Pair<String, String>> {

    override suspend fun collect(collector: FlowCollector<Pair<String, String>>) {
        // Every collect maps through a fresh PhonePairCollector over a new upstream collection.
        upstream.collect(PhonePairCollector(collector))
    }
}
