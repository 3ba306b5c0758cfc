/*
 * Polls a photo activity-feed entry once a second until its image count equals the expected total,
 * then clears the upload state and refetches the feeds.
 */
package com.ralrovio.tradeins.summary

import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.pollImagesLastFeed(model: SummaryScreenModel, totalImages: Int, activityFeedId: String) {
  // Poll the activity feed until it holds all uploaded images
  var photos = 0
  while (photos != totalImages) {
    delay(1000)
    val feed = model.tradeInsRepository.getBuyBackActivityFeedById(activityFeedId)
    photos = if (feed != null) {
      val data = feed.feedData as BuyBackActivityFeedItem.Photo
      data.images.size
    } else {
      // A missing entry counts as complete, which ends the loop.
      totalImages
    }
  }
  launch { model.clearImagesState() }
  model.onFetchActivityFeeds()
}
