package com.ralrovio.tradeins.purchase

import kotlinx.coroutines.flow.update

internal suspend fun BuyBackPurchaseScreenModel.runImeiValidation(
  validate: Boolean,
  imei: String,
) {
  // When validation is skipped, the result is null: the IMEI was not checked, so it is neither
  // validated nor shown as blacklisted.
  val result =
    if (!validate) {
      null
    } else {
      tradeInsRepository.getSamsungImeiStatus(imei)
    }

  mutableState.update { it.copy(campaignImeiValid = result, campaignImeiValidating = false) }
}
