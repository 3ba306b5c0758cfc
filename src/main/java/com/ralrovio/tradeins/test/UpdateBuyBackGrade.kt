/*
 * Sends the state's buyback grade and suggested price to the trade-ins repository, and sends
 * pricing data only in STANDARD mode.
 */
package com.ralrovio.tradeins.test

import com.adcentral.client.model.tradein.TradeinGradingModes

internal suspend fun TestThisDeviceScreenModel.updateBuyBackGrade() {
    // Reads the state once; a null grade returns before any request is made.
    val state = state.value
    tradeInsRepository.updateBuyBackTestGrade(
        buybackUuid = state.buybackUuid,
        suggestedPrice = state.suggestedPrice,
        grade = state.grade ?: return,
        pricingData = when (state.organization.tradeinGradingMode) {
            TradeinGradingModes.STANDARD -> state.pricingData
            TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> null
        },
    )
}
