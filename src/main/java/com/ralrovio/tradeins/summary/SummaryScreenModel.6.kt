package com.ralrovio.tradeins.summary

import androidx.compose.ui.graphics.toComposeImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradeins.BuyBackActivityFeed
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.BuyBackImageFile
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.jetbrains.skia.Image

class SummaryScreenModel() : StateScreenModel<SummaryScreenModel.State>(State()) {

    private val tradeInsRepository: TradeInsRepository = getKoin().get()
    private val activityFeedMutex = Mutex()

    private suspend fun getActivityFeedData(buybackId: Int) {
        val feedDataResponse =
            tradeInsRepository.getBuyBackActivityFeeds(buybackId, state.value.feedOffset, state.value.feedLimit)
        // A null response is treated as no connection; an empty page leaves the state untouched.
        if (feedDataResponse == null) {
            mutableState.update {
                it.copy(
                    showNoInternet = true
                )
            }
        } else if (feedDataResponse.isNotEmpty()) {
            // Image loading is launched without waiting, so images may arrive after the comments
            // are shown.
            getActivityFeedImages(feedDataResponse)
            setLastShippingDetail(feedDataResponse)

            // Only update the state when the page holds at least one feed not yet shown
            val activityFeedIds = state.value.comments.map { it.id }
            // A page whose ids are all already listed changes nothing, including the offset.
            if (feedDataResponse.any { it.id !in activityFeedIds }) {
                mutableState.update {
                    it.copy(
                        // Photo entries without images are left out
                        comments = if (state.value.feedOffset == 0) {
                            feedDataResponse.filter { feed ->
                                val feedData = feed.feedData
                                if (feedData is BuyBackActivityFeedItem.Photo) feedData.images.isNotEmpty() else true
                            }
                        } else {
                            state.value.comments + feedDataResponse.filter { feed ->
                                val feedData = feed.feedData
                                if (feedData is BuyBackActivityFeedItem.Photo) feedData.images.isNotEmpty() else true
                            }
                        },
                        feedOffset = state.value.feedOffset + feedDataResponse.size,
                        showNoInternet = true
                    )
                }
            }
        }
    }

    private fun getActivityFeedImages(activityFeeds: List<BuyBackActivityFeed>) {
        screenModelScope.launchDefault {
            loadActivityFeedImages(activityFeeds, this@SummaryScreenModel)
        }
    }

    private suspend fun fetchImage(image: BuyBackImageFile) {
        val imageBytes = tradeInsRepository.getBuybackImage(image.id)
        if (imageBytes != null) {
            val img = Image.makeFromEncoded(imageBytes).toComposeImageBitmap()

            mutableState.update {
                it.copy(
                    images = it.images + (image.id to img)
                )
            }
        } else {
            // Record the failed download so the image is not treated as pending
            mutableState.update {
                it.copy(
                    images = it.images + (image.id to null)
                )
            }
        }
    }

    fun onFetchActivityFeeds() {
        screenModelScope.launchDefault {
            // Skip when a fetch is already running
            if (activityFeedMutex.tryLock()) {
                try {
                    // refreshFeedState runs alongside the page fetch as a child coroutine.
                    launch {
                        refreshFeedState()
                    }
                    getActivityFeedData(state.value.buyback.id)
                } finally {
                    activityFeedMutex.unlock()
                }
            }
        }
    }

    private fun getImagesLastFeed(
        activityFeedId: String,
        totalImages: Int
    ) {
        screenModelScope.launchDefault {
            loadLastFeedImages(totalImages, this@SummaryScreenModel, activityFeedId)
        }
    }

}
