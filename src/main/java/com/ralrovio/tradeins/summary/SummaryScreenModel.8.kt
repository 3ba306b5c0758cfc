package com.ralrovio.tradeins.summary

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.getColor
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.coroutines.launchIO
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

class SummaryScreenModel(
    private val tradeInsRepository: TradeInsRepository,
) : StateScreenModel<SummaryScreenModel.State>(State()) {

    /**
     * With no replay or buffer, events emitted while nothing collects are dropped.
     */
    private val _events = MutableSharedFlow<Events>()

    fun createBuybackActivityManager(comment: String) {
        screenModelScope.launchDefault {
            val createBuyBackFeed = tradeInsRepository.createBuyBackActivityFeed(
                state.value.buyback.id,
                BuyBackActivityFeedItem.ManagerComment(comment, state.value.buyback.storeId),
                state.value.user.id,
                state.value.buyback.storeId,
            )

            // A null result or a null first value both count as failure.
            if (createBuyBackFeed?.first == null) {
                _events.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        "Error creating a Trade-In activity feed",
                        NotificationType.ERROR
                    )
                )
            } else {
                mutableState.update { it.copy(activityFeedPage = 0) }
                getActivityFeedData(state.value.buyback.id)
            }
        }
    }

    fun onUpdateStatus(status: TradeinStatusModes) {
        // Non-manager users moving to SHIPPED get the shipping-details modal first. When the modal
        // is already showing, the same call goes on to apply the status, and managers skip the
        // modal entirely.
        if (status == TradeinStatusModes.SHIPPED && !state.value.showShippingDetailsModal && state.value.featureType != CheckinFeatureTypes.BUYBACK_MANAGER) {
            openShippingDetailsModal()
        } else {
            screenModelScope.launchIO {
                tradeInsRepository.updateBuyBackStatus(state.value.buybackUuid, status)
                // The log's "from" values come from state.value.buyback.status, which still holds
                // the old status here because the buyback is only refreshed below. Keep this
                // before the reload.
                val createBuyBackFeed = tradeInsRepository.createBuyBackActivityFeed(
                    state.value.buyback.id,
                    if (state.value.featureType == CheckinFeatureTypes.BUYBACK_MANAGER) BuyBackActivityFeedItem.ManagerStatusLog(
                        state.value.buyback.status.name,
                        state.value.buyback.status.getColor().toInt(),
                        status.name,
                        status.getColor().toInt(),
                        state.value.buyback.storeId
                    ) else BuyBackActivityFeedItem.StatusLog(
                        state.value.buyback.status.name,
                        state.value.buyback.status.getColor().toInt(),
                        status.name,
                        status.getColor().toInt(),
                        state.value.buyback.storeId
                    ),
                    state.value.user.id,
                    state.value.buyback.storeId,
                )

                if (createBuyBackFeed?.first == null) {
                    _events.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.failed_create_activity_feed.localized(),
                            NotificationType.ERROR
                        )
                    )
                } else {
                    // Cancellation is only recorded once the status change has been logged.
                    if (status == TradeinStatusModes.CANCELLED) {
                        tradeInsRepository.updateBuyBackCancel(state.value.buybackUuid)
                    }
                    // The feed page is reset to 0 before fetching, so the feed restarts from its
                    // first page.
                    mutableState.update { it.copy(activityFeedPage = 0) }
                    getActivityFeedData(state.value.buyback.id)
                }
                // The buyback is reloaded whether or not the feed entry was created, so the screen
                // shows the stored status even after a logging failure.
                val buyback = tradeInsRepository.getBuyBack(state.value.buybackUuid)
                if (buyback != null) {
                    mutableState.update {
                        it.copy(
                            buyback = buyback,
                        )
                    }
                } else {
                    _events.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.failed_update_status.localized(),
                            NotificationType.ERROR
                        )
                    )
                }
            }
        }
    }
}
