/*
 * Adapts a screen model into a one-string callback that passes each credits text unchanged to its
 * credits-change handler.
 */
package com.ralrovio.tradeins.imei

/**
 * Function reference to [BuyBackImeiScreenModel.onCreditsChange].
 */
class BuyBackImeiCreditsChangeReference(
    private val receiver: BuyBackImeiScreenModel
) : (String) -> Unit {

    override fun invoke(
        credits: String
    ) = receiver.onCreditsChange(credits)
}
