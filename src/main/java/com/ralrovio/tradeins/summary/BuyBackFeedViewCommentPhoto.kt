/*
 * Serves as the thumbnail click of photo feed entries and passes the clicked file id to the model.
 */
package com.ralrovio.tradeins.summary

/**
 * A plain (String) -> Unit callback that opens the view on the model.
 */
internal class BuyBackFeedViewCommentPhoto(private val receiver: SummaryScreenModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.onViewPhoto(p1)
    }
}
