/*
 * Passes each screen state on as true when its device capacity is set and false when it is null.
 */
package com.ralrovio.tradeins.purchase

import kotlinx.coroutines.flow.FlowCollector

class DeviceCapacityCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<BuyBackPurchaseScreenModel.State> {
    override suspend fun emit(value: BuyBackPurchaseScreenModel.State) {
        collector.emit(value.deviceCapacity != null)
    }
}
