package com.ralrovio.tradeins.quotes

internal suspend fun BuyBackQuotesScreenModel.isCustomerEmailTaken(
    email: String?
): Boolean {
    // A blank email, or the selected customer's own email, counts as free without querying the
    // repository. existsCustomerEmail makes the same check.
    // The result is written into state before returning.
    return existsCustomerEmail(email)
}
