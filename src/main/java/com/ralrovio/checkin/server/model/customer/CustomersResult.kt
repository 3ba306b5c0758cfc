/*
 * Outcome of a customer-list call: the customers, or an error with an optional message.
 */
package com.ralrovio.checkin.server.model.customer

import com.adcentral.client.model.core.Customer

sealed class CustomersResult {
    data class Success(val customers: List<Customer>) : CustomersResult()
    data class Error(val message: String? = null) : CustomersResult()
}
