/*
 * Wraps the screen model's receipt printing as a no-argument callback.
 */
package com.ralrovio.tradeins.summary

internal class PrintReceiptAction(private val receiver: SummaryScreenModel) : () -> Unit {
    override fun invoke() {
        receiver.printReceipt()
    }
}
