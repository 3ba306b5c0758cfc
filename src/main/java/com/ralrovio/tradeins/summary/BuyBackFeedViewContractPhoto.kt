/*
 * Serves as the thumbnail click for contract-file entries, where the id comes from the mapped
 * contract file.
 */
package com.ralrovio.tradeins.summary

/**
 * Passes the string straight to onViewPhoto, with no checks made here.
 */
internal class BuyBackFeedViewContractPhoto(private val receiver: SummaryScreenModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.onViewPhoto(p1)
    }
}
