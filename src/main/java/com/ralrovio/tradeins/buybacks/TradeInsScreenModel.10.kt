package com.ralrovio.tradeins.buybacks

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

class TradeInsScreenModel(
    private val tradeInsRepository: TradeInsRepository,
) : StateScreenModel<TradeInsScreenModel.State>(
    State(
        listIsRefreshing = true,
        listSearch = ""
    )
) {
    /**
     * No replay or buffer, so an event emitted while nothing collects is dropped, and emit waits
     * for active collectors.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    fun submitShippingDetails() {
        screenModelScope.launchIO {
            // Blank tracking number or notes count as missing, just like null IDs.
            if (state.value.shippingDetailsBuybackUuid != null &&
                state.value.shippingDetailsBuybackId != null &&
                state.value.shippingDetailsTrackingNumber.isNotEmpty() &&
                state.value.shippingDetailsNotes.isNotEmpty()
            ) {
                mutableState.update { it.copy(setupRefreshing = true) }
                try {
                    // If the buyback isn't found, nothing is updated, no notification is sent and
                    // the modal stays open.
                    tradeInsRepository.getBuyBack(state.value.shippingDetailsBuybackUuid!!)
                        ?.run {
                            // The fetched status is passed as the old status, so the change is
                            // recorded from the current server value.
                            onUpdateBuybackStatus(
                                buybackUuid = state.value.shippingDetailsBuybackUuid!!,
                                oldStatus = status,
                                status = TradeinStatusModes.SHIPPED,
                                buybackId = state.value.shippingDetailsBuybackId!!
                            )
                            // Runs only after the status update returns, and re-reads state, which
                            // may have changed during that call.
                            createActivityFeedShippingDetails()
                            // Reached only if both calls succeed; any exception leaves the modal
                            // open.
                            closeShippingDetailsModal()
                        }
                } catch (e: Throwable) {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.failed_save_shipping.localized(),
                            NotificationType.ERROR
                        )
                    )
                } finally {
                    // Clears the spinner on success, failure and the not-found path alike.
                    mutableState.update { it.copy(setupRefreshing = false) }
                }
            } else eventsMutableFlow.emit(
                Events.Notification(
                    MR.strings.missing_info.localized(),
                    MR.strings.all_fields_required.localized(),
                    NotificationType.ERROR
                )
            )
        }
    }

    private suspend fun createActivityFeedShippingDetails() {
        if (state.value.shippingDetailsBuybackUuid != null &&
            state.value.shippingDetailsBuybackId != null &&
            state.value.shippingDetailsTrackingNumber.isNotEmpty() &&
            state.value.shippingDetailsNotes.isNotEmpty()
        ) {
            tradeInsRepository.createBuyBackActivityFeed(
                buybackId = state.value.shippingDetailsBuybackId!!,
                activityFeedItem = BuyBackActivityFeedItem.ShippingDetails(
                    tracking = state.value.shippingDetailsTrackingNumber,
                    notes = state.value.shippingDetailsNotes,
                    storeId = state.value.store.id,
                ),
                userId = state.value.user.id,
                storeId = state.value.store.id
            )
        }
    }
}
