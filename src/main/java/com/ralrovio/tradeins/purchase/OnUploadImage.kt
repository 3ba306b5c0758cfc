/*
 * Converts the first given file, marks its image type as uploading, fetches the image when
 * verification succeeds, then clears the uploading mark.
 */
package com.ralrovio.tradeins.purchase

import com.adcentral.client.model.tradeins.BuybackImageType
import com.ralrovio.checkin.server.model.utils.FileData
import kotlinx.coroutines.flow.update

internal suspend fun BuyBackPurchaseScreenModel.uploadImages(
  files: List<FileData>,
  type: BuybackImageType,
) {
  // Only the first file is handled; an empty list returns without touching state.
  val firstTargetFileData = files.firstOrNull() ?: return

  val fileConverted = convertFile(firstTargetFileData)

  mutableState.update { it.copy(isUploadingTypes = it.isUploadingTypes + type) }

  if (verifyFilesUploading(file = fileConverted, type = type)) {
    fetchImage(type = type, imageFileId = null, fromDb = false, fileData = fileConverted)
  }

  mutableState.update { it.copy(isUploadingTypes = it.isUploadingTypes - type) }
}
