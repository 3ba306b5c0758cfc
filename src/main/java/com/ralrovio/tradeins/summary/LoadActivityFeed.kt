/*
 * Loads a buyback's activity feed data under the model's activity feed mutex, so overlapping calls
 * run one at a time.
 */
package com.ralrovio.tradeins.summary

import com.adcentral.client.model.tradeins.BuyBack

import kotlinx.coroutines.sync.withLock

suspend fun loadActivityFeed(
    summaryModel: SummaryScreenModel,
    buyback: BuyBack
) {
    summaryModel.activityFeedMutex.withLock {
        summaryModel.getActivityFeedData(buybackId = buyback.id)
    }
}
