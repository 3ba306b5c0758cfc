/*
 * Pairs each photo's file name with any image already in screen state, then stores that map and
 * shows the download dialog in one update.
 */
package com.ralrovio.tradeins.summary

import com.adcentral.client.model.tradeins.BuyBackImageFile

import kotlinx.coroutines.flow.update

fun downloadBuybackPhotos(
    buybackImages: List<BuyBackImageFile>,
    summaryScreenModel: SummaryScreenModel,
    isContract: Boolean,
    activityFeedId: String,
) {
    // Maps each file name to its already loaded bitmap, if any
    val images = buybackImages.associate {
        // Contract images are keyed by feed id, then image id; any miss gives null, and a repeated
        // file name keeps the last entry.
        val image = if (isContract) {
            val activityImages = summaryScreenModel.state.value.contractImages
            activityImages[activityFeedId]?.get(it.id)
        } else {
            summaryScreenModel.state.value.images[it.id]
        }
        Pair(
            first = it.fileName,
            second = image,
        )
    }

    summaryScreenModel.mutableState.update {
        it.copy(
            imagesToDownload = images,
            showDownloadDialog = true,
        )
    }
}
