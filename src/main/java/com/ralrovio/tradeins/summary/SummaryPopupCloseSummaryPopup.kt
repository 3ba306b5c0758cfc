/*
 * Wraps SummaryScreenModel.onCloseSummaryPopup as a no-argument function value for callers
 * expecting one.
 */
package com.ralrovio.tradeins.summary

internal class SummaryPopupCloseSummaryPopup(private val receiver: SummaryScreenModel) : () -> Unit {
    override fun invoke() {
        receiver.onCloseSummaryPopup()
    }
}
