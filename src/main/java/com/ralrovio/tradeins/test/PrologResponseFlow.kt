/*
 * Exposes the prolog response carried in each upstream state as its own flow; every collect call
 * wraps the caller's collector in a new mapping collector.
 */
package com.ralrovio.tradeins.test

import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.State
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PrologResponseFlow(private val upstream: Flow<State>) : Flow<PrologMobileContentResponse?> {
    override suspend fun collect(collector: FlowCollector<PrologMobileContentResponse?>) {
        upstream.collect(PrologResponseMapCollector(collector))
    }
}
