package com.ralrovio.tradeins.purchase

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update

class BuyBackPurchaseScreenModel(
    initialState: State,
    private val tradeInsRepository: TradeInsRepository,
) : StateScreenModel<BuyBackPurchaseScreenModel.State>(initialState) {

    private val testingJobs = mutableListOf<Job>()

    /**
     * No replay or buffer is set, so events emitted while nothing collects are dropped.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()

    private suspend fun fetchContract(buyback: BuyBack) {
        // With no contract nothing changes, and an unsigned one keeps the current status.
        tradeInsRepository.getContractByBuybackId(buyback.id)?.let { contract ->
            mutableState.update {
                it.copy(
                    contractStatus = if (contract.signed) {
                        ContractStatus.Signed(contract.files)
                    } else {
                        it.contractStatus
                    },
                    contract = contract
                )
            }
        }
    }

    private fun fetchImages(buyback: BuyBack) {

        screenModelScope.launchDefault {
            // Only the most recent activity feed entry is looked at
            tradeInsRepository.getBuyBackActivityFeeds(buyback.id, 0, 1)
                ?.firstOrNull()?.feedData
                ?.let { activityFeedItem ->
                    when (activityFeedItem) {
                        is BuyBackActivityFeedItem.Photo -> {
                            mutableState.update { it.copy(activityFeedId = activityFeedItem.id) }

                            // Only the first and fourth components are used; images whose type is
                            // null are not fetched.
                            for ((id, _, _, type) in activityFeedItem.images) {
                                type?.let { fetchImage(it, id) }
                            }
                        }

                        else -> {}
                    }
                }
        }
    }

    private fun stopJobs() {
        testingJobs.forEach {
            it.cancel()
        }
    }

    fun onRefresh() {
        screenModelScope.launchDefault {
            val tradeIn =
                tradeInsRepository.getBuyBack(
                    buyBackId = state.value.buybackUuid
                )

            // On a failed load, state is left untouched and only an error notification goes out.
            if (tradeIn== null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        msg = MR.strings.failed_load_tradein.localized(),
                        notificationType = NotificationType.ERROR
                    )
                )
                return@launchDefault
            }
            // Sent is checked first, so a notified trade-in whose status is still Idle becomes
            // Sent even when contractSeen is true; otherwise Seen wins, else the current status is
            // kept.
            var contractStatus =
                if (tradeIn.contractNotifiedAt != null &&
                    state.value.contractStatus == ContractStatus.Idle
                )
                    ContractStatus.Sent
                else if (tradeIn.contractSeen) ContractStatus.Seen
                else state.value.contractStatus

            // A signed contract overrides the derived status with Signed and its files; an
            // unsigned or missing contract leaves it as derived.
            tradeInsRepository.getContractByBuybackId(tradeIn.id)?.let { contract ->
                contractStatus =
                    if (contract.signed) ContractStatus.Signed(contract.files) else contractStatus
                mutableState.update { it.copy(contract = contract) }
            }
            mutableState.update { it.copy(buyback = tradeIn, contractStatus = contractStatus) }
        }
    }

    fun onPayNow() {
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(Events.OnPayNow)
        }
    }

}
