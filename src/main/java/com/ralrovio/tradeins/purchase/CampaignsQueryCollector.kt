/*
 * Wraps a string collector so that each screen state it receives is passed on as that state's
 * campaigns query.
 */
package com.ralrovio.tradeins.purchase

import kotlinx.coroutines.flow.FlowCollector

class CampaignsQueryCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<BuyBackPurchaseScreenModel.State> {
    override suspend fun emit(value: BuyBackPurchaseScreenModel.State) {
        collector.emit(value.campaignsQuery)
    }
}
