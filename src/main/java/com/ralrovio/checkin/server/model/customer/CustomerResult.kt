/*
 * Outcome of a single-customer call: the customer, or an error with an optional message.
 */
package com.ralrovio.checkin.server.model.customer

import com.adcentral.client.model.core.Customer

sealed class CustomerResult {
    data class Success(val customer: Customer) : CustomerResult()
    data class Error(val message: String? = null) : CustomerResult()
}
