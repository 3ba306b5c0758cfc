package com.ralrovio.tradeins.imei

import com.ralrovio.checkin.base.uiControls.generateQRCode
import kotlinx.coroutines.flow.update

internal suspend fun BuyBackImeiScreenModel.generateBuyBackQrCode(buybackUuid: String) {
    // A null result skips the update, so state keeps its previous qrCodeFile.
    generateQRCode(buybackUuid)
        ?.let { outputFile ->
            mutableState.update { state ->
                state.copy(
                    qrCodeFile = outputFile
                )
            }
        }
}
