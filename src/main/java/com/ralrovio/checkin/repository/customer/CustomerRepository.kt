/*
 * The server's customer calls: fetch one or many by id, search an organization, create and update,
 * and check whether a phone number or e-mail is already taken.
 */
package com.ralrovio.checkin.repository.customer

import com.adcentral.client.model.core.Customer
import com.ralrovio.checkin.server.model.customer.CustomerResult
import com.ralrovio.checkin.server.model.customer.CustomersResult

interface CustomerRepository {
    /**
     * Single and batch lookups share the name `get`; the argument type picks the overload.
     */
    suspend fun get(id: Int): CustomerResult

    /** The organization's customers whose name, email or phone number holds [query], by name. */
    suspend fun search(organizationId: Int, query: String): CustomersResult
    /**
     * Create and update both return a `CustomerResult` wrapper, not a bare `Customer`.
     */
    suspend fun create(customer: Customer): CustomerResult
    suspend fun update(customer: Customer): CustomerResult
    suspend fun get(customerIds: List<Int>): CustomersResult

    /** Whether a customer of the store's organization has this phone number. */
    suspend fun existsCustomerPhoneNumber(store: Int, phoneCode: String, phone: String): Boolean
    /** Whether a customer of the store's organization has this e-mail. */
    suspend fun existsCustomerEmail(storeId: Int, email: String): Boolean
}
