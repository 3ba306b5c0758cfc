/*
 * Wraps the screen model's PDF printing as a no-argument callback.
 */
package com.ralrovio.tradeins.summary

internal class PrintPdfAction(private val receiver: SummaryScreenModel) : () -> Unit {
    override fun invoke() {
        receiver.printPdf()
    }
}
