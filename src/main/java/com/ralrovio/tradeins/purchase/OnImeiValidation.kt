package com.ralrovio.tradeins.purchase

import kotlinx.coroutines.flow.update

internal suspend fun BuyBackPurchaseScreenModel.runImeiValidation(
  validate: Boolean,
  imei: String,
) {
  // When validation is skipped, the result is false, so the IMEI is not marked as validated.
  val result =
    if (!validate) {
      false
    } else {
      tradeInsRepository.getSamsungImeiStatus(imei)
    }

  mutableState.update { it.copy(campaignImeiValid = result, campaignImeiValidating = false) }
}
