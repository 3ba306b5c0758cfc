/*
 * Resets the screen's photo-upload tracking: clears photos and feed id, and zeroes the upload
 * count.
 */
package com.ralrovio.tradeins.summary

import kotlinx.coroutines.flow.update

internal fun SummaryScreenModel.clearImagesState() {
  mutableState.update {
    it.copy(
      tradeInPhotos = emptyList(),
      lastActivityFeedId = "",
      photosUploading = 0,
    )
  }
}
