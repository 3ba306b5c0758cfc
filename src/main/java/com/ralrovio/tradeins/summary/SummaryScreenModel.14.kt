package com.ralrovio.tradeins.summary

import androidx.compose.ui.graphics.ImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradeins.BuyBackActivityFeed
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.BuyBackImageFile
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.update

class SummaryScreenModel : StateScreenModel<SummaryScreenModel.State>(State()) {

    private fun setLastShippingDetail(activityFeeds: List<BuyBackActivityFeed>) {
        // Sorting newest first makes the first shipping-details entry the most recent one. With no
        // such entry the state is left unchanged.
        val lastShippingDetails = activityFeeds.sortedByDescending { it.date }
            .find { it.feedData is BuyBackActivityFeedItem.ShippingDetails }

        if (lastShippingDetails != null) {
            mutableState.update {
                val shippingDetails = lastShippingDetails.feedData as BuyBackActivityFeedItem.ShippingDetails
                it.copy(
                    shippingDetailsTrackingNumber = shippingDetails.trackingNumber,
                    shippingDetailsNotes = shippingDetails.notes,
                    lastShippingDetails = shippingDetails
                )
            }
        }
    }

    fun isShippingDetailsFormValid(): Boolean {
        val oldTrackingNumber = state.value.lastShippingDetails?.trackingNumber.orEmpty()
        val oldNotes = state.value.lastShippingDetails?.notes.orEmpty()
        val trackingNumber = state.value.shippingDetailsTrackingNumber
        val notes = state.value.shippingDetailsNotes

        // Valid only when both fields are filled in and at least one differs from the last saved
        // shipping details.
        return when {
            trackingNumber.isEmpty() -> false
            notes.isEmpty() -> false
            trackingNumber == oldTrackingNumber && notes == oldNotes -> false
            else -> true
        }
    }

    fun onDownloadPhoto(photo: String) {
        mutableState.update { it.copy(downloadingPhotos = it.downloadingPhotos + photo) }
    }

    fun onDownloadComplete(photo: String) {
        mutableState.update { it.copy(downloadingPhotos = it.downloadingPhotos - photo) }
    }

    fun onDownloadPhoto(photo: String, file: String) {
        // Looks in the comment images first, then in every contract's images. The bitmap stays
        // null when the photo is found in neither.
        val photoBytes = state.value.images[photo] ?: state.value.contractImages.values
            .asSequence()
            .mapNotNull { it[photo] }
            .firstOrNull()
        onDownloadGenericPhoto(photoBytes, file)
    }

    private fun onDownloadGenericPhoto(photoBytes: ImageBitmap?, file: String) {
        launchDefault(screenModelScope) {
            onDownloadGenericPhotoAction(photoBytes, file)
        }
    }

    fun onViewPhoto(photo: String) {
        launchDefault(screenModelScope) {
            val state = state.value
            // Photos of the contract holding the photo, otherwise of the comment photo group holding it
            val photosViewable = state.contractImages.toList()
                .find { it.second.containsKey(photo) }
                ?.second
                ?.toList()
                ?.mapNotNull { pair -> pair.second?.let { pair.first to it } }
                ?: state.comments
                    .map { it.feedData }.filterIsInstance<BuyBackActivityFeedItem.Photo>().find {
                        // Comment photos are only shown when their bitmap is already in images.
                        // Entries not loaded yet are dropped from the viewer.
                        it.images.any { image -> image.id == photo }
                    }?.images?.mapNotNull {
                        state.images[it.id]?.let { bitmap -> it.id to bitmap }
                    }
                ?: return@launchDefault
            // Reached only when the photo belongs to a contract or a photo comment. Otherwise the
            // viewer stays closed.
            mutableState.update {
                it.copy(
                    fileNameToShowImageView = photo,
                    photosViewable = photosViewable
                )
            }
        }
    }

    /**
     * Only the shown photo changes, so the viewer keeps the list built when it was opened.
     */
    fun onShiftPhoto(photo: String) = mutableState.update {
        it.copy(
            fileNameToShowImageView = photo
        )
    }

    /**
     * Clearing the list as well keeps a later open from showing another group's photos.
     */
    fun onCloseViewedPhoto() = mutableState.update {
        it.copy(
            fileNameToShowImageView = null,
            photosViewable = emptyList()
        )
    }

    fun downloadBuybackPhotos(
        buybackImages: List<BuyBackImageFile>,
        feedId: String,
        isContract: Boolean = false
    ) {
        launchDefault(screenModelScope) {
            downloadBuybackPhotosAction(
                buybackImages = buybackImages,
                model = this@SummaryScreenModel,
                isContract = isContract,
                feedId = feedId
            )
        }
    }
}
