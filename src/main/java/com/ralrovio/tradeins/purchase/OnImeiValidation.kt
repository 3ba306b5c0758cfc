package com.ralrovio.tradeins.purchase

import kotlinx.coroutines.flow.update

internal suspend fun BuyBackPurchaseScreenModel.onImeiValidation(
  validate: Boolean,
  imei: String,
) {
  // When validation is skipped, the result is false, so the IMEI is flagged as blacklisted.
  val result =
    if (!validate) {
      false
    } else {
      tradeInsRepository.getSamsungImeiStatus(imei)
    }

  mutableState.update { it.copy(isBlackListedImei = !result, isValidatingImei = false) }
}
