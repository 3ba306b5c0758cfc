package com.ralrovio.tradeins.purchase

import com.adcentral.client.model.tradeins.BuybackImageType
import com.ralrovio.checkin.server.model.utils.FileData
import kotlinx.coroutines.flow.update

internal suspend fun BuyBackPurchaseScreenModel.onUploadImage(
  files: List<FileData>,
  type: BuybackImageType,
) {
  // Only the first file is used; an empty list returns without changing state.
  val firstTargetFileData = files.firstOrNull() ?: return

  val fileConverted = convertFile(firstTargetFileData)

  mutableState.update { it.copy(isUploadingTypes = it.isUploadingTypes + type) }

  if (verifyFilesUploading(updatedImages = fileConverted, imageType = type)) {
    fetchImage(imageType = type, imageUrl = null, isUrl = false, image = fileConverted)
  }

  // Clears the type from isUploadingTypes whether or not verification passed.
  mutableState.update { it.copy(isUploadingTypes = it.isUploadingTypes - type) }
}
