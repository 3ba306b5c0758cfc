/*
 * Fetches the model's campaigns under its campaigns mutex, so overlapping calls run one after
 * another.
 */
package com.ralrovio.tradeins.purchase

import kotlinx.coroutines.sync.withLock

internal class CampaignsLoader(
    private val model: BuyBackPurchaseScreenModel,
) {
    suspend operator fun invoke(queryAndCapacity: Pair<String, Boolean>): Boolean = model.campaignsMutex.withLock {
        model.getCampaigns()
    }
}
