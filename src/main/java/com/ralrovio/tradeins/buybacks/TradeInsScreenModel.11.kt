package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.getColor
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.coroutines.launchIO
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

class TradeInsScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository,
) : StateScreenModel<TradeInsScreenModel.State>(State()) {

    /**
     * With no replay or buffer, an event emitted while nothing collects is dropped, and emit
     * suspends until every current collector has taken it.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    fun onUpdateBuybackStatus(
        buybackUuid: String,
        oldStatus: TradeinStatusModes,
        status: TradeinStatusModes,
        buybackId: Int
    ) {
        // Choosing SHIPPED first opens the shipping details modal and sends nothing. The update
        // only goes through once that modal is already showing.
        if (status == TradeinStatusModes.SHIPPED && !state.value.showShippingDetailsModal) {
            openShippingDetailsModal(buybackUuid, buybackId)
            return
        }
        launchIO(screenModelScope) {
            val updatedBuyback = tradeInsRepository.updateBuyBackStatus(
                buybackUuid,
                status
            )
            if (updatedBuyback == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.failed_update_status.localized(),
                        type = NotificationType.ERROR
                    )
                )
                return@launchIO
            }

            // Reloads the trade-in after the update so that the activity feed entry and the list
            // row use the server's copy, including id and storeId.
            val buyback = tradeInsRepository.getBuyBack(buybackUuid)
            if (buyback == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.error_loading_tradeins.localized(),
                        type = NotificationType.ERROR
                    )
                )
                return@launchIO
            }

            val activityFeedItem = BuyBackActivityFeedItem.StatusLog(
                oldStatus.name,
                oldStatus.getColor(),
                status.name,
                status.getColor(),
                buyback.storeId
            )

            // The feed entry is written only after both the update and the reload succeed. Either
            // failure ends with an error notification and no log entry.
            tradeInsRepository.createBuyBackActivityFeed(
                buyback.id,
                activityFeedItem,
                state.value.user.id,
                buyback.storeId
            )

            // Replaces only the row whose uuid matches. If no row matches, the list stays as it
            // was.
            mutableState.update {
                it.copy(
                    buyBacks = it.buyBacks.map { bb ->
                        if (bb.uuid == buybackUuid) {
                            buyback
                        } else {
                            bb
                        }
                    }
                )
            }
        }
    }

    fun onCheck(row: BuyBack) {
        mutableState.update { state ->
            state.copy(
                checkedRows = if (state.checkedRows.contains(row.id)) {
                    state.checkedRows - row.id
                } else {
                    state.checkedRows + row.id
                }
            )
        }
    }

    fun onAddBuyBack() {
        launchDefault(screenModelScope) {
            val credits = organizationRepository.findDiagnosticCredits(
                state.value.store.verifiedId(),
                state.value.store.organizationId
            )
            when (credits) {
                is DiagnosticCreditsResponse.Error -> {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            credits.data?.message ?: "",
                            NotificationType.ERROR
                        )
                    )
                    return@launchDefault
                }

                is DiagnosticCreditsResponse.Success -> {
                    // Not enough credits to cover a trade-in: show the warning instead of creating one
                    if (credits.diagnosticCredits < state.value.tradeInCost) {
                        mutableState.update {
                            it.copy(showNotEnoughCredits = true)
                        }
                        return@launchDefault
                    }

                    // Stored only when the credits cover tradeInCost.
                    mutableState.update {
                        it.copy(diagnosticCredits = credits.diagnosticCredits)
                    }
                }
            }
            // Reached only on Success with enough credits, because the other branches return.
            val response = tradeInsRepository.createEmptyBuyback(state.value.store.id)
            if (response == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.failed_add_trade_in.localized(),
                        NotificationType.ERROR
                    )
                )
                return@launchDefault
            }
            // Logs the new trade-in before flagging addingBuyBack and announcing its uuid.
            createActivityFeedNewBuyback(response.uuid)
            mutableState.update { it.copy(addingBuyBack = true) }
            eventsMutableFlow.emit(Events.OnNewBuyBack(response.uuid))
        }
    }

}
