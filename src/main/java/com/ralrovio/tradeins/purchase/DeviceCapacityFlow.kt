/*
 * Turns a flow of screen states into a Boolean flow that tells whether a device capacity is set,
 * through DeviceCapacityCollector.
 */
package com.ralrovio.tradeins.purchase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeviceCapacityFlow(
    private val upstream: Flow<BuyBackPurchaseScreenModel.State>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DeviceCapacityCollector(collector))
    }
}
