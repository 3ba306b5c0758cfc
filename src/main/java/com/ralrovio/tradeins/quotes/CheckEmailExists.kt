/*
 * Suspends while the screen model runs existsCustomerEmail on the given email.
 */
package com.ralrovio.tradeins.quotes

internal suspend fun checkEmailExists(
    model: BuyBackQuotesScreenModel,
    email: String
) {
    model.existsCustomerEmail(email)
}
