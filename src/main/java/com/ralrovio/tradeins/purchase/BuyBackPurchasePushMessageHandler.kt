package com.ralrovio.tradeins.purchase

import cafe.adriel.voyager.core.model.screenModelScope

import com.ralrovio.checkin.server.model.push.StorePushMessage.BuyBackPushMessage
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.tradeins.purchase.BuyBackPurchaseScreenModel.ContractStatus

import kotlinx.coroutines.flow.update

/**
 * Handles push events for the currently served trade-in buyback.
 *
 * Only events whose payload references [buybackUuid] are considered. Events referencing a
 * different buyback are ignored.
 */
internal fun BuyBackPurchaseScreenModel.handleBuyBackPushMessage(
    buybackUuid: String,
    event: BuyBackPushMessage
) {
    // A mismatched uuid returns without touching state or starting any work.
    when (event) {
        is BuyBackPushMessage.SentContract -> {
            if (event.buybackUuid != buybackUuid) return
            // Each event overwrites the status, so Seen arriving before Sent ends as Sent.
            mutableState.update { cur ->
                cur.copy(contractStatus = ContractStatus.Sent)
            }
        }
        is BuyBackPushMessage.SeenContract -> {
            if (event.buybackUuid != buybackUuid) return
            mutableState.update { cur ->
                cur.copy(contractStatus = ContractStatus.Seen)
            }
        }
        is BuyBackPushMessage.ApprovedContract -> {
            if (event.buybackUuid != buybackUuid) return
            // Re-fetch the contract once it has been approved
            screenModelScope.launchDefault {
                // Reads the buyback from state when the coroutine runs, not when the event
                // arrived.
                fetchContract(state.value.buyback)
            }
        }
    }
}
