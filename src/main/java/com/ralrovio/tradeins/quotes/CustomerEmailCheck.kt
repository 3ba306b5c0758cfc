package com.ralrovio.tradeins.quotes

/**
 * The same check as existsCustomerEmail, which it hands on to: a blank email, or the selected
 * customer's own email, counts as free without querying the repository, and the result is written
 * into state before returning.
 */
internal suspend fun BuyBackQuotesScreenModel.isCustomerEmailTaken(
    email: String?
): Boolean = existsCustomerEmail(email)
