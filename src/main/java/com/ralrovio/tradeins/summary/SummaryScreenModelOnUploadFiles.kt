/*
 * Screens picked files and adds the accepted ones, each with a decoded bitmap, to the screen
 * model's trade-in photo state. It then emits warning notifications that summarize what was left
 * out. Each file is checked for size, then for extension. HEIC files are converted through the
 * repository and saved as JPEG before being added. Counters filled during the loop decide which
 * warnings are emitted afterwards: first overflow, then size, then extension.
 */
package com.ralrovio.tradeins.summary

import androidx.compose.ui.graphics.toComposeImageBitmap
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.server.model.utils.FileData
import java.util.Base64
import kotlinx.coroutines.flow.update
import org.jetbrains.skia.Image

internal suspend fun SummaryScreenModel.uploadFiles(files: List<FileData>) {
    var photosExceedSize = 0
    var photosProcessed = 0
    var photosInvalidExtension = 0
    val validExtensions = listOf("png", "jpg", "jpeg", "heic")

    // Adds the photo only when no existing entry holds an equal FileData, so picking the same file
    // again adds nothing.
    suspend fun addTradeInPhoto(photo: FileData) {
        if (!state.value.tradeInPhotos.map { it.fileData }.contains(photo)) {
            mutableState.update {
                it.copy(
                    tradeInPhotos = state.value.tradeInPhotos + SummaryScreenModel.TradeInFileData(
                        photo,
                        Image.makeFromEncoded(photo.content).toComposeImageBitmap()
                    )
                )
            }
        }
    }

    files.forEach {
        // Size is checked before extension, so an oversized file with a bad extension counts only
        // toward photosExceedSize.
        if (it.sizeMb > 10.0) {
            photosExceedSize++
        } else if (it.extension.lowercase() !in validExtensions) {
            photosInvalidExtension++
        } else {
            // Only the first six accepted files are added, but every accepted file increments
            // photosProcessed so the overflow can be reported afterwards.
            if (photosProcessed < 6) {
                if (it.extension.lowercase() == "heic") {
                    // HEIC photos are converted to JPEG and saved locally before being added
                    val bytes = Base64.getEncoder().encodeToString(it.content)
                    // The repository takes and returns Base64 text; a null result means the file
                    // is not added.
                    val fileBase64 = tradeInsRepository.convertHeicFile(bytes)
                    // substringBefore keeps the text before the first dot, so "img.v2.heic"
                    // becomes "img.jpeg".
                    val fileName = it.name.substringBefore(".") + ".jpeg"
                    if (fileBase64 != null) {
                        val fileContent = Base64.getDecoder().decode(fileBase64)
                        // The saved file's path replaces the original path on the updated
                        // FileData.
                        val filePath = checkinsRepository.saveCheckInPhoto(
                            Resources.temp,
                            fileName,
                            fileContent
                        )
                        val fileUpdated = it.copy(
                            name = fileName,
                            extension = "jpeg",
                            path = filePath,
                            content = fileContent
                        )
                        addTradeInPhoto(fileUpdated)
                    }
                } else {
                    addTradeInPhoto(it)
                }
            }
            photosProcessed++
        }
    }


    // Example: eight accepted files give photosProcessed 8, six are added and the message reads "2
    // photos couldn't be uploaded"; with seven it reads "1 photo".
    if (photosProcessed > 6) {
        val photosNotUploaded =
            if (photosProcessed - 6 > 1) "${photosProcessed - 6} photos" else "1 photo"
        eventsMutableFlow.emit(
            SummaryScreenModel.Events.Notification(
                message = "$photosNotUploaded couldn't be uploaded." +
                        " The maximum amount is 6 photos per comment.",
                title = MR.strings.unexpected_error.localized(),
                type = NotificationType.WARNING
            )
        )
    }

    // Each rejection count is reported on its own, so one call can emit up to three notifications.
    if (photosExceedSize > 0) {
        eventsMutableFlow.emit(
            SummaryScreenModel.Events.Notification(
                message = "$photosExceedSize of your files exceed the size limit." +
                        " The maximum size for photos is 2MB.",
                title = MR.strings.unexpected_error.localized(),
                type = NotificationType.WARNING
            )
        )
    }

    if (photosInvalidExtension > 0) {
        eventsMutableFlow.emit(
            SummaryScreenModel.Events.Notification(
                message = "$photosInvalidExtension of your files are not compatible." +
                        " The accepted formats are: jpg, jpeg, and png",
                title = MR.strings.unexpected_error.localized(),
                type = NotificationType.WARNING
            )
        )
    }
}
