/*
 * Adapts a screen model into a no-argument callback that calls its close-credits-modal handler
 * each time it is invoked.
 */
package com.ralrovio.tradeins.imei

/**
 * Function reference to [BuyBackImeiScreenModel.onCloseCreditsModal].
 */
class BuyBackImeiCloseCreditsModalReference(
    private val receiver: BuyBackImeiScreenModel
) : () -> Unit {

    override fun invoke() = receiver.onCloseCreditsModal()
}
