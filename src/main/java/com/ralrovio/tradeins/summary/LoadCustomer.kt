/*
 * Asks the summary model for the customer referenced by the buyback's customer id.
 */
package com.ralrovio.tradeins.summary

import com.adcentral.client.model.tradeins.BuyBack

suspend fun loadCustomer(
    summaryModel: SummaryScreenModel,
    buyback: BuyBack
) {
    buyback.apply {
        summaryModel.getCustomer(customerId)
    }
}
