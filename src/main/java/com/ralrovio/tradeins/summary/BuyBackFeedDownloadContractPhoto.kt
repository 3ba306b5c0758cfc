/*
 * Gives contract-file feed entries a string callback that calls onDownloadPhoto with the file id.
 */
package com.ralrovio.tradeins.summary

/**
 * Hands the given string unchanged to the model's onDownloadPhoto handler.
 */
internal class BuyBackFeedDownloadContractPhoto(private val receiver: SummaryScreenModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.onDownloadPhoto(p1)
    }
}
