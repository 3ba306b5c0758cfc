package com.ralrovio.tradeins.summary

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchIO
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SummaryScreenModel(
    private val tradeInsRepository: TradeInsRepository
) : StateScreenModel<SummaryScreenModel.State>(State.Init) {

    /**
     * With no replay, events emitted while nothing is collecting are dropped.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    private val activityFeedMutex = Mutex()

    // Shipping details functions
    fun closeShippingDetailsModal() {
        mutableState.update {
            it.copy(
                showShippingDetailsModal = false,
                shippingDetailsTrackingNumber = "",
                shippingDetailsNotes = "",
                deliveryActionLoading = false
            )
        }
    }

    fun updateTrackingNumber(trackingNumber: String) {
        mutableState.update { it.copy(shippingDetailsTrackingNumber = trackingNumber) }
    }

    fun updateNotes(notes: String) {
        mutableState.update { it.copy(shippingDetailsNotes = notes) }
    }

    fun submitShippingDetails() {
        screenModelScope.launchIO {
            if (state.value.shippingDetailsTrackingNumber.isEmpty() ||
                state.value.shippingDetailsNotes.isEmpty()
            ) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.missing_info.localized(),
                        content = MR.strings.all_fields_required.localized(),
                        type = NotificationType.ERROR
                    )
                )
                // Returns before the loading flag is set, so the modal stays open with its input.
                return@launchIO
            }

            mutableState.update { it.copy(deliveryActionLoading = true) }

            try {
                // Update status to SHIPPED if needed
                if (state.value.buyback.status != TradeinStatusModes.SHIPPED) {
                    // The status changes before the feed entry, so if this throws no entry is
                    // created and the error notification is shown.
                    onUpdateStatus(TradeinStatusModes.SHIPPED)
                }

                // Create activity feed for shipping details
                createActivityFeedShippingDetails()
            } catch (e: Throwable) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        content = MR.strings.failed_save_shipping.localized(),
                        type = NotificationType.ERROR
                    )
                )
            } finally {
                // Closing the modal clears the tracking number and notes on success and on failure
                // alike, so a failed save does not keep what was typed.
                closeShippingDetailsModal()
                mutableState.update { it.copy(deliveryActionLoading = false) }
            }
        }
    }

    private suspend fun createActivityFeedShippingDetails() {
        if (state.value.shippingDetailsTrackingNumber.isNotEmpty() &&
            state.value.shippingDetailsNotes.isNotEmpty()
        ) {

            // Reads buyback, store and user from one state snapshot.
            with(state.value) {
                tradeInsRepository.createBuyBackActivityFeed(
                    buyBackId = buyback.id,
                    buyBackActivityFeedItem = BuyBackActivityFeedItem.ShippingDetails(
                        trackingNumber = shippingDetailsTrackingNumber,
                        notes = shippingDetailsNotes,
                        storeId = store.id
                    ),
                    userId = user.id,
                    storeId = store.id
                )
            }

            // A failed feed refresh is ignored; the shipping details are already saved
            try {
                // The lock keeps the page reset, reload and last-detail read together against any
                // other holder of activityFeedMutex.
                activityFeedMutex.withLock {
                    // Resets to the first page so the reload starts from the top of the feed.
                    mutableState.update { it.copy(activityFeedPage = 0) }
                    getActivityFeedData(state.value.buyback.id)
                    setLastShippingDetail(state.value.comments)
                }
            } catch (e: Exception) {
            }
        }
    }
}
