package com.ralrovio.tradeins.purchase

import com.ralrovio.checkin.server.model.Country
import kotlinx.coroutines.flow.update

/** Updates [BuyBackPurchaseScreenModel.State.canSendContract] for the provided phone data. */
class PhoneValidationUpdater(private val model: BuyBackPurchaseScreenModel) {
    /** Validates the [pair] and pushes the boolean result into the mutable state. */
    suspend fun validate(pair: Pair<String, String>) {
        val (code, number) = pair
        val maxDigits = Country.getPhoneDigitsByCountryCode(code)
        // Only digits are counted, so "555-1234" counts as 7. If maxDigits is below 7 the range is
        // empty and no number passes.
        val isValid = code.isNotEmpty()
            && maxDigits > 0
            && number.count { it.isDigit() } in 7..maxDigits
        model.mutableState.update { it.copy(canSendContract = isValid) }
    }
}
