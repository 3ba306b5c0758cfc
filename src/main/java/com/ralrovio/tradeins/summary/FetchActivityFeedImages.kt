/*
 * Fetches each image from photo feed entries whose id is not yet in the screen state's images.
 */
package com.ralrovio.tradeins.summary

import com.adcentral.client.model.tradeins.BuyBackActivityFeed
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem

suspend fun fetchActivityFeedImages(
    activityFeeds: List<BuyBackActivityFeed>,
    summaryScreenModel: SummaryScreenModel,
) {
    val images = activityFeeds.mapNotNull { it.feedData as? BuyBackActivityFeedItem.Photo }
        .flatMap { it.images }
        .filterNot {
            summaryScreenModel.state.value.images.containsKey(it.id)
        }

    // Filtering ends before any fetch, so an id repeated across feeds is fetched each time.
    images.forEach {
        summaryScreenModel.fetchImage(it)
    }
}
