/*
 * Serves the Download all link of contract-file entries, which passes the mapped files, the entry
 * id and true as the flag.
 */
package com.ralrovio.tradeins.summary

import com.adcentral.client.model.tradeins.BuyBackImageFile

/**
 * Forwards the file list, string and flag unchanged and in order.
 */
internal class BuyBackFeedDownloadContractPhotos(private val receiver: SummaryScreenModel) : (List<BuyBackImageFile>, String, Boolean) -> Unit {
    override fun invoke(p1: List<BuyBackImageFile>, p2: String, p3: Boolean) {
        receiver.downloadBuybackPhotos(p1, p2, p3)
    }
}
