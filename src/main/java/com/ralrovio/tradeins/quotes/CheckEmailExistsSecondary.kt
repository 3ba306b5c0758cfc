/*
 * Makes the same suspending existsCustomerEmail call as checkEmailExists, under a second name.
 */
package com.ralrovio.tradeins.quotes

internal suspend fun checkEmailExistsSecondary(
    model: BuyBackQuotesScreenModel,
    email: String
) {
    model.existsCustomerEmail(email)
}
