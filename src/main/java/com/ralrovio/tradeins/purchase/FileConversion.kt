/*
 * Sends the file to the repository's HEIC converter as Base64, decodes the reply into bytes, saves
 * them under Resources.temp, and returns a copy with the new name, path and content.
 */
package com.ralrovio.tradeins.purchase

import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.server.model.utils.FileData
import java.util.Base64

internal class FileConversion(
    private val file: FileData,
    private val model: BuyBackPurchaseScreenModel,
) {

    // HEIC files are converted to JPEG and stored locally; other files pass through unchanged.
    suspend operator fun invoke(): FileData = if (file.extension.contains("heic", true)) {
        val fileBase64 = model.tradeInsRepository.convertHeicFile(Base64.getEncoder().encodeToString(file.content))
        // For example "photo.heic" becomes "photo.jpeg", and a name without a dot keeps its whole
        // text.
        val localFileName = "${file.name.substringBeforeLast(".")}.jpeg"
        val fileContent = Base64.getDecoder().decode(fileBase64)

        file.copy(
            name = localFileName,
            path = model.tradeInsRepository.saveLocalFile(Resources.temp, localFileName, fileContent),
            content = fileContent,
            extension = "jpeg",
        )
    } else {
        file
    }
}
