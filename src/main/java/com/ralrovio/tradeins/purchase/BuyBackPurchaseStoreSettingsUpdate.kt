/*
 * Fills buyback screen state with a QR code made from the buyback uuid, the store's trade-in
 * settings, and the organization's trade-in cost plus a credit value derived from the state's
 * credits currency. Store and organization ids are read from the current state, and the country
 * code falls back to US when the store has none.
 */
package com.ralrovio.tradeins.purchase

import com.ralrovio.checkin.base.uiControls.generateQRCode
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency

import kotlinx.coroutines.flow.update

internal suspend fun BuyBackPurchaseScreenModel.applyStoreSettings(buybackUuid: String) {
    val qrCode = generateQRCode(buybackUuid)
    // A null QR code leaves any earlier one in state.
    qrCode?.let {
        mutableState.update { cur ->
            cur.copy(
                qrCode = it
            )
        }
    }

    val tradeInStoreSettings = tradeInsRepository.getTradeinStoreSettings(
        state.value.store.id
    )
    mutableState.update {
        it.copy(
            tradeInStoreSettings = tradeInStoreSettings
        )
    }

    // What one credit costs and how many credits a trade-in takes, for the credits modal.
    tradeInsRepository.getTradeInSettings(state.value.organization.id, state.value.store.country?.code ?: "US")?.let { settings ->
        mutableState.update { it.copy(tradeInCost = settings.tradeInCost, creditValue = DiagnosticCreditsCurrency.getCurrencyValue(it.diagnosticCreditsCurrency)) }
    }
}
