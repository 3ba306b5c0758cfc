/*
 * Gives the Print contract button of contract entries its onClick.
 */
package com.ralrovio.tradeins.summary

/**
 * Wraps printPdf as a no-argument callback bound to one model.
 */
internal class BuyBackFeedPrintPdf(private val receiver: SummaryScreenModel) : () -> Unit {
    override fun invoke() {
        receiver.printPdf()
    }
}
