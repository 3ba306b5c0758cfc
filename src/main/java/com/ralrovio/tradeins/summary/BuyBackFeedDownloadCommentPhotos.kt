/*
 * Turns downloadBuybackPhotos into a callback that the Download all link of photo feed entries
 * calls with the entry's images and id.
 */
package com.ralrovio.tradeins.summary

import com.adcentral.client.model.tradeins.BuyBackImageFile

/**
 * The argument order must match downloadBuybackPhotos: list, string, then flag.
 */
internal class BuyBackFeedDownloadCommentPhotos(private val receiver: SummaryScreenModel) : (List<BuyBackImageFile>, String, Boolean) -> Unit {
    override fun invoke(p1: List<BuyBackImageFile>, p2: String, p3: Boolean) {
        receiver.downloadBuybackPhotos(p1, p2, p3)
    }
}
