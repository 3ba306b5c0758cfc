/*
 * Requests the buyback's trade-in transaction by its store id, with the buyback id serving as
 * trade-in id.
 */
package com.ralrovio.tradeins.summary

import com.adcentral.client.model.tradeins.BuyBack

suspend fun loadTradeinTransaction(
    summaryModel: SummaryScreenModel,
    buyback: BuyBack
) {
    buyback.apply {
        summaryModel.getTradeinTransaction(storeId, tradeinId = id)
    }
}
