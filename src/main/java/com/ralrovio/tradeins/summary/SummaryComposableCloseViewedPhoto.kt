/*
 * Wraps SummaryScreenModel.onCloseViewedPhoto as a no-argument function value for callers
 * expecting one.
 */
package com.ralrovio.tradeins.summary

internal class SummaryComposableCloseViewedPhoto(private val receiver: SummaryScreenModel) : () -> Unit {
    override fun invoke() {
        receiver.onCloseViewedPhoto()
    }
}
