package com.ralrovio.tradeins.summary

import androidx.compose.ui.graphics.ImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

class SummaryScreenModel() : StateScreenModel<SummaryScreenModel.State>(SummaryScreenModel.State()) {

    private val eventsMutableFlow = MutableSharedFlow<Events>()

    fun onDownloadPhotoFile(destinationPath: String, fileName: String?) {
        launchDefault(screenModelScope) {
            // The map is snapshotted first, and mapIndexed never stops early: every image is
            // attempted, and each failure emits its own error notification.
            val success = state.value.imagesToDownload.toList().mapIndexed { index, localFile ->
                var finalName = fileName?.trim()?.takeIf { it.isNotEmpty() } ?: localFile.first
                val extension = finalName.substringAfterLast(".", "").ifEmpty { "png" }
                // Appends the 1-based position so every image gets its own file name
                finalName = finalName.substringBeforeLast(".") + "(${index + 1})." + extension
                downloadFile(destinationPath, finalName, localFile.second)
            }
            // An empty map also passes this check, so the success notification is still sent.
            if (success.all { it }) {
                eventsMutableFlow.emit(Events.Notification(
                    title = MR.strings.download_successful_yes.localized(),
                    message = MR.strings.saved_to_use.localized(),
                    type = NotificationType.SUCCESS)
                )
            }
            // Runs whether or not any download failed, so pending images are dropped and the
            // dialog closes either way.
            mutableState.update {
                it.copy(imagesToDownload = emptyMap(), showDownloads = false)
            }
        }
    }

    private suspend fun downloadFile(destinationPath: String, fileName: String, imageBitmap: ImageBitmap): Boolean {
        if (fileName.isNotBlank()) {
            // Names without a supported image extension are saved as PNG
            val finalName = fileName.substringAfterLast(".", "").ifEmpty { null }?.let { extension ->
                val mimeTypes = listOf("png", "jpg", "jpeg")
                if (mimeTypes.contains(extension)) fileName else fileName.plus(".png")
            } ?: fileName.plus(".png")

            return try {
                // The path is joined without a separator, so destinationPath must already end with
                // one.
                onDownloadGenericPhoto(imageBitmap, destinationPath + finalName)
                true
            } catch (t: Throwable) {
                eventsMutableFlow.emit(Events.Notification(
                    title = MR.strings.unexpected_error.localized(),
                    message = MR.strings.failed_download_photo.localized(),
                    type = NotificationType.ERROR)
                )
                false
            }
        }
        // A blank name reports failure without any notification.
        return false
    }

    fun onShowDownloadDialog(value: Boolean) {
        mutableState.update {
            it.copy(showDownloads = value)
        }
    }

    fun onOpenCancelModal() {
        mutableState.update {
            it.copy(showCancelPopup = true)
        }
    }

    fun onCloseCancelModal() {
        mutableState.update {
            it.copy(showCancelPopup = false)
        }
    }

    fun onOpenSoldElsewhereModal() {
        mutableState.update {
            it.copy(showSoldElseWherePopup = true)
        }
    }

    fun onCloseSoldElseWhereModal() {
        mutableState.update {
            it.copy(showSoldElseWherePopup = false)
        }
    }
}
