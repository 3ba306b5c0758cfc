package com.ralrovio.tradeins.purchase

import com.ralrovio.checkin.base.uiControls.generateQRCode

import kotlinx.coroutines.flow.update

internal suspend fun BuyBackPurchaseScreenModel.applyStoreSettings(buybackUuid: String) {
    val qrCode = generateQRCode(buybackUuid)
    // If no QR code is generated, any earlier QR code stays in state.
    qrCode?.let {
        mutableState.update { cur ->
            cur.copy(
                qrCode = it
            )
        }
    }

    // Settings are read for the store currently in state.
    val tradeInStoreSettings = tradeInsRepository.getTradeinStoreSettings(
        state.value.store.id
    )
    mutableState.update {
        it.copy(
            tradeInStoreSettings = tradeInStoreSettings
        )
    }
}
