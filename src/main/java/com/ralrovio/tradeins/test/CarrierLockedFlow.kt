/*
 * Exposes a stream of carrier-lock flags by collecting the upstream state flow through a mapping
 * collector, one emission per state.
 */
package com.ralrovio.tradeins.test

import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.State
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CarrierLockedFlow(private val upstream: Flow<State>) : Flow<Boolean?> {
    override suspend fun collect(collector: FlowCollector<Boolean?>) {
        upstream.collect(CarrierLockedMapCollector(collector))
    }
}
