/*
 * Maps a flow of screen states to their campaigns query strings; the upstream flow runs only when
 * this flow is collected, through CampaignsQueryCollector.
 */
package com.ralrovio.tradeins.purchase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CampaignsQueryFlow(
    private val upstream: Flow<BuyBackPurchaseScreenModel.State>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(CampaignsQueryCollector(collector))
    }
}
