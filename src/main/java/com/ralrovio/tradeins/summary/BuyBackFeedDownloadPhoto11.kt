package com.ralrovio.tradeins.summary

/**
 * Hands the given string unchanged to the model's onDownloadPhoto handler.
 */
internal class BuyBackFeedDownloadPhoto11(private val receiver: SummaryScreenModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.onDownloadPhoto(p1)
    }
}
