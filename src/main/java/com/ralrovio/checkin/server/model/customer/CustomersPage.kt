package com.ralrovio.checkin.server.model.customer

import com.adcentral.client.model.core.Customer

/** One page of an organization's customers, with the count of all that match. */
data class CustomersPage(
    val rows: List<Customer> = emptyList(),
    val totalCount: Int = 0,
)
