/*
 * Opens an additional photo through the model: the clicked file id goes to onViewPhoto.
 */
package com.ralrovio.tradeins.summary

/**
 * No validation of the string here; the model handles empty values.
 */
internal class BuyBackFeedViewAdditionalPhoto(private val receiver: SummaryScreenModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.onViewPhoto(p1)
    }
}
