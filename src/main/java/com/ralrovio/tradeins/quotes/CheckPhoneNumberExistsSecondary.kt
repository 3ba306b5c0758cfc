/*
 * Works like checkPhoneNumberExists: suspends on exisitingPhoneNumber with the phone code, then
 * the number.
 */
package com.ralrovio.tradeins.quotes

internal suspend fun checkPhoneNumberExistsSecondary(
    model: BuyBackQuotesScreenModel,
    phoneCode: String,
    phoneNumber: String
) {
    model.exisitingPhoneNumber(phoneCode, phoneNumber)
}
