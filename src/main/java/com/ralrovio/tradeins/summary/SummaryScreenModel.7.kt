package com.ralrovio.tradeins.summary

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.BuybackImageType
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SummaryScreenModel(
    private val tradeInsRepository: TradeInsRepository,
) : StateScreenModel<SummaryScreenModel.State>(SummaryScreenModel.State()) {

    /**
     * Replay 1 plus one extra slot with DROP_OLDEST means emit never suspends, and a late
     * collector still receives the most recent event while older unread ones are discarded.
     */
    private val eventsMutableFlow: MutableSharedFlow<Events> = MutableSharedFlow(1, 1, BufferOverflow.DROP_OLDEST)

    private val activityFeedMutex = Mutex()

    // Adds the comment to the buyback's activity feed. Pending trade-in photos are attached
    // to a new photo entry and uploaded; the feed is reloaded afterwards.
    fun createBuybackActivity(comment: String) {
        launchDefault(screenModelScope) {
            if (state.value.tradeInPhotos.isNotEmpty()) {
                // The photos are captured and then cleared before any network call, so a second
                // submit made while this one runs cannot upload the same photos again.
                val photos = state.value.tradeInPhotos
                mutableState.update {
                    it.copy(tradeInPhotos = emptyList())
                }
                // The photo branch reads the second value of the returned pair, and the comment
                // branch reads the first.
                val activityFeedId = tradeInsRepository.createBuyBackActivityFeed(
                    buybackId = state.value.buyback.id,
                    buyBackActivityFeedItem = BuyBackActivityFeedItem.Photo(
                        "",
                        comment,
                        emptyList(),
                        state.value.buyback.storeId,
                    ),
                    employeeId = state.value.user.id,
                    storeId = state.value.buyback.storeId,
                )?.second

                val lastFeedItem = if (activityFeedId != null) {
                    tradeInsRepository.getBuyBackActivityFeedByPhotoId(activityFeedId)
                } else {
                    null
                }

                // If the entry or its lookup fails, one error is emitted and the feed is not
                // reloaded.
                if (activityFeedId != null && lastFeedItem != null) {
                    photos.forEach { photo ->
                        val imageUpload =
                            tradeInsRepository.createBuybackImageUpload(
                                buyBackActivityFeedId = activityFeedId,
                                buybackImageType = BuybackImageType.FRONT,
                                photo = photo.fileData,
                                storeId = state.value.buyback.storeId,
                            )
                        // A failed upload reports an error and the loop moves on to the remaining
                        // photos. With the one-slot buffer, only the newest pending error may
                        // survive.
                        if (imageUpload == null) {
                            eventsMutableFlow.emit(
                                Events.Notification(
                                    title = MR.strings.unexpected_error.localized(),
                                    message = "Failed to upload image",
                                    NotificationType.ERROR,
                                ),
                            )
                        }
                    }
                } else {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            title = MR.strings.unexpected_error.localized(),
                            message = MR.strings.failed_create_activity_feed.localized(),
                            NotificationType.ERROR,
                        ),
                    )
                    return@launchDefault
                }
                // Items, page and cached images are cleared together so the reload rebuilds the
                // feed from page 0 with no stale entries.
                mutableState.update {
                    it.copy(
                        activityFeedItems = emptyList(),
                        activityFeedPage = 0,
                        activityFeedImages = emptyMap(),
                        photoUploadCount = 0,
                    )
                }
                activityFeedMutex.withLock {
                    getActivityFeedData(state.value.buyback.id)
                }
            } else {
                val activityFeedId = tradeInsRepository.createBuyBackActivityFeed(
                    buybackId = state.value.buyback.id,
                    buyBackActivityFeedItem = BuyBackActivityFeedItem.Comment(
                        comment = comment,
                        storeId = state.value.buyback.storeId,
                    ),
                    employeeId = state.value.user.id,
                    storeId = state.value.buyback.storeId,
                )?.first
                if (activityFeedId == null) {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            title = MR.strings.unexpected_error.localized(),
                            message = "Error creating a Trade-In activity feed",
                            NotificationType.ERROR,
                        ),
                    )
                    return@launchDefault
                }
                // The page is reset inside the lock so another feed load cannot change it between
                // the reset and this reload.
                activityFeedMutex.withLock {
                    mutableState.update {
                        it.copy(activityFeedPage = 0)
                    }
                    getActivityFeedData(state.value.buyback.id)
                }
            }
        }
    }
}
