/*
 * Turns onDownloadPhoto into a string callback for the single download link on photo feed entries.
 */
package com.ralrovio.tradeins.summary

/**
 * Same forwarding as the other download adapters; holds no state of its own.
 */
internal class BuyBackFeedDownloadCommentPhoto(private val receiver: SummaryScreenModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.onDownloadPhoto(p1)
    }
}
