/*
 * Wraps the screen model's label printing as a no-argument callback.
 */
package com.ralrovio.tradeins.summary

internal class PrintLabelAction(private val receiver: SummaryScreenModel) : () -> Unit {
    override fun invoke() {
        receiver.printLabel()
    }
}
