package com.ralrovio.tradeins.summary

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.getColor
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

/**
 * Screen model for a buyback summary. Persistent data lives in State, and one-off notifications go
 * through the events flow.
 */
class SummaryScreenModel : StateScreenModel<SummaryScreenModel.State> {

    private val tradeInsRepository: TradeInsRepository

    /**
     * This flow has no replay or buffer, so an event emitted while nothing is collecting is
     * dropped.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    /**
     * whereDid and howMuch are recorded only in the SoldElseWhere feed entry. The manager path
     * does not use them.
     */
    fun onSoldElseWhereTradeIn(whereDid: String, howMuch: Double) {
        launchDefault(screenModelScope) {
            // A null result means the status change failed. In that case no feed entries are
            // written and the buyback in state is left unchanged.
            val buyback = tradeInsRepository.updateBuyBackStatus(
                state.value.buyback.uuid,
                TradeinStatusModes.SOLD_ELSEWHERE
            )
            when (buyback) {
                null -> {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.failed_update_status.localized(),
                            NotificationType.ERROR
                        )
                    )
                }

                else -> {
                    // Managers only get a manager status log; everyone else also gets a sold-elsewhere entry
                    if (state.value.featureType != CheckinFeatureTypes.BUYBACK_MANAGER) {
                        // The "from" status is read from state before the buyback is refreshed
                        // below, so it is the status before this change. Moving the refresh above
                        // this point would log the new status as both sides.
                        tradeInsRepository.createBuyBackActivityFeed(
                            state.value.buyback.id,
                            BuyBackActivityFeedItem.StatusLog(
                                state.value.buyback.status.name,
                                state.value.buyback.status.getColor().toInt(),
                                TradeinStatusModes.SOLD_ELSEWHERE.name,
                                TradeinStatusModes.SOLD_ELSEWHERE.getColor().toInt(),
                                state.value.buyback.storeId,
                            ),
                            state.value.user.id,
                            state.value.buyback.storeId,
                        )
                        tradeInsRepository.createBuyBackActivityFeed(
                            state.value.buyback.id,
                            BuyBackActivityFeedItem.SoldElseWhere(
                                state.value.buyback.storeId,
                                whereDid,
                                howMuch
                            ),
                            state.value.user.id,
                            state.value.buyback.storeId,
                        )
                    } else {
                        tradeInsRepository.createBuyBackActivityFeed(
                            state.value.buyback.id,
                            BuyBackActivityFeedItem.ManagerStatusLog(
                                state.value.buyback.status.name,
                                state.value.buyback.status.getColor().toInt(),
                                TradeinStatusModes.SOLD_ELSEWHERE.name,
                                TradeinStatusModes.SOLD_ELSEWHERE.getColor().toInt(),
                                state.value.buyback.storeId
                            ),
                            state.value.user.id,
                            state.value.buyback.storeId,
                        )
                    }
                    // The page is reset to 0 so the reload below starts from the first page, where
                    // the new entries appear.
                    mutableState.update { it.copy(activityFeedPage = 0) }
                    getActivityFeedData(state.value.buyback.id)
                    val updated = tradeInsRepository.getBuyBack(state.value.buybackUuid)
                    if (updated != null) {
                        mutableState.update { it.copy(buyback = updated) }
                    } else {
                        eventsMutableFlow.emit(
                            Events.Notification(
                                MR.strings.unexpected_error.localized(),
                                MR.strings.failed_update_status.localized(),
                                NotificationType.ERROR
                            )
                        )
                    }
                }
            }
            // This runs after both the null and non-null branches, so the updating flag is cleared
            // either way.
            mutableState.update { it.copy(isStatusUpdating = false) }
        }
    }

    private suspend fun getTradeinTransaction(storeId: Int, tradeinId: Int) {
        val transaction = tradeInsRepository.getTradeinPaymentsTransaction(storeId, tradeinId)
        mutableState.update {
            it.copy(tradeinTransaction = transaction)
        }
    }

    /**
     * Any exception from the signature fetch becomes null instead of propagating to the caller.
     */
    private suspend fun getContractSignatureFile(): String? = coroutineScope {
        try {
            tradeInsRepository.getTradeinSignature(
                temp = Resources.temp, tradeinUuid = state.value.buybackUuid
            )
        } catch (e: Exception) {
            null
        }
    }
}
