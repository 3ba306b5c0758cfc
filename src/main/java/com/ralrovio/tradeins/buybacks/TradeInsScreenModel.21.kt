package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

class TradeInsScreenModel(
    private val tradeInsRepository : TradeInsRepository
): StateScreenModel<TradeInsScreenModel.State>(TradeInsScreenModel.State()) {

    /**
     * Unlimited extra buffer means emit never suspends, so a slow collector does not hold up the
     * coroutine that reports a notification.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>(extraBufferCapacity = Int.MAX_VALUE)

    // Payout methods without an id are created, the others are updated; blank accounts are skipped.
    fun onSavePayoutMethods() {
        launchDefault(screenModelScope) {
            state.value.payoutMethods.forEach {
                if (it.accountUser.isNotBlank()) {
                    if (it.id == 0) {
                        tradeInsRepository.createPayoutMethods(it)
                    }
                    else {
                        tradeInsRepository.updatePayoutMethod(it)
                    }
                }
            }
            // Runs only after every payout method has been sent, so the modal closes once all
            // saves are done.
            mutableState.update { it.copy(reloadPayouts = false, showPayoutMethodsModal = false) }
        }
    }

    fun onCloseCancelModal() = mutableState.update { it.copy(
        showRejectModal = false,
        tradeInSelectedProcess = null
    ) }

    /**
     * The trade-in stored here is the one a later cancel acts on; closing the modal clears it.
     */
    fun onOpenCancelModal(tradeIn: BuyBack) = mutableState.update { it.copy(
        showRejectModal = true,
        tradeInSelectedProcess = tradeIn
    ) }

    fun onCloseSoldElseWhereModal() = mutableState.update { it.copy(
        showSoldElseWhereModal = false,
        tradeInSelectedProcess = null
    ) }

    fun onOpenSoldElseWhereModal(tradeIn: BuyBack) = mutableState.update { it.copy(
        showSoldElseWhereModal = true,
        tradeInSelectedProcess = tradeIn
    ) }

    fun onCancelTradeIn(cancellationDetails: String) {
        launchDefault(screenModelScope) {
            if (state.value.tradeInSelectedProcess != null) {
                val success = tradeInsRepository.cancelTradeIn(
                    buybackId = state.value.tradeInSelectedProcess!!.id,
                    cancelDetail = cancellationDetails
                )

                // A null result counts as failure: no activity feed entry is written and the
                // filters stay as they are.
                if (success == null) {
                    eventsMutableFlow.emit(Events.Notification( MR.strings.unexpected_error.localized(), MR.strings.failed_update_status.localized(), NotificationType.ERROR))
                }
                else {
                    // The cancellation is logged under the current user and the trade-in's own
                    // store.
                    tradeInsRepository.createBuyBackActivityFeed(
                        state.value.tradeInSelectedProcess!!.id, BuyBackActivityFeedItem.Cancelled,
                        state.value.user.id,
                        state.value.tradeInSelectedProcess!!.storeId
                    )
                    onResetFilters()
                }
            }

            // The modal closes and the selection clears whether the cancel succeeded, failed or
            // had no trade-in selected.
            mutableState.update {
                it.copy(
                    showRejectModal = false,
                    tradeInSelectedProcess = null,
                )
            }
        }
    }

    fun onSoldElseWhereTradeIn(whereDid : String, howMuch : Double) {
        launchDefault(screenModelScope) {
            soldElseWhereTradeInCoroutine(whereDid, howMuch)
        }
    }

    private suspend fun getContractSignatureFile(buybackUuid: String) = coroutineScope {
        tradeInsRepository.getTradeinSignature(Resources.temp, buybackUuid)
    }

    private suspend fun getTermsSignatureFile(buybackUuid: String) = coroutineScope {
        tradeInsRepository.getTradeinTermsSignature(Resources.temp, buybackUuid)
    }
}
