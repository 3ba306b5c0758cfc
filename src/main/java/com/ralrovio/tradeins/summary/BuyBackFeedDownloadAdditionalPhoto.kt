/*
 * Turns the model's onDownloadPhoto into a plain string callback for additional-photo feed
 * entries.
 */
package com.ralrovio.tradeins.summary

/**
 * Each instance is bound to the single model it is given.
 */
internal class BuyBackFeedDownloadAdditionalPhoto(private val receiver: SummaryScreenModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.onDownloadPhoto(p1)
    }
}
