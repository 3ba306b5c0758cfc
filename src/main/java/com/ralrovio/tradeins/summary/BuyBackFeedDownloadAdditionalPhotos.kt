/*
 * Turns the model's downloadBuybackPhotos into a three-argument callback for the Download all link
 * of additional-photo feed entries.
 */
package com.ralrovio.tradeins.summary

import com.adcentral.client.model.tradeins.BuyBackImageFile

/**
 * Does nothing with an empty list; the model decides how to handle it.
 */
internal class BuyBackFeedDownloadAdditionalPhotos(private val receiver: SummaryScreenModel) : (List<BuyBackImageFile>, String, Boolean) -> Unit {
    override fun invoke(p1: List<BuyBackImageFile>, p2: String, p3: Boolean) {
        receiver.downloadBuybackPhotos(p1, p2, p3)
    }
}
