package com.ralrovio.tradeins.summary

import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.client.model.tradeins.BuyBack

suspend fun loadTest(
    organization: Organization,
    summaryModel: SummaryScreenModel,
    buyback: BuyBack
) {
    // The test is only loaded when the trade-in mode is not manual
    if (organization.tradeinMode != TradeinModes.MANUAL) {
        buyback.apply {
            // storeId, testId and id all resolve against the buyback receiver.
            summaryModel.getTest(storeId, testId, id)
        }
    }
}
