package com.ralrovio.tradeins.quotes

import kotlinx.coroutines.flow.update

internal suspend fun BuyBackQuotesScreenModel.isCustomerEmailTaken(
    email: String?
): Boolean {
    // A blank email, or the selected customer's own email, counts as free without querying the
    // repository.
    val isTaken = when {
        email.isNullOrBlank() ||
            email == state.value.selectedCustomer?.email -> false
        else -> customerRepository.existsCustomerEmail(
            state.value.store.id,
            email
        ) != null
    }
    // The result is written into state before returning.
    mutableState.update {
        it.copy(isEmailCustomerTaken = isTaken)
    }
    return isTaken
}
