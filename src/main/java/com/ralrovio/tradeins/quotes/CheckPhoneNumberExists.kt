/*
 * Suspends while the screen model's exisitingPhoneNumber checks a phone code and number.
 */
package com.ralrovio.tradeins.quotes

internal suspend fun checkPhoneNumberExists(
    model: BuyBackQuotesScreenModel,
    phoneCode: String,
    phoneNumber: String
) {
    // The code goes first and the number second, in the order the parameters are declared.
    model.exisitingPhoneNumber(phoneCode, phoneNumber)
}
