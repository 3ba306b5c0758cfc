/*
 * Organization-level server calls: the AdCentral organization id, diagnostic credits, a paged
 * customer search with create and update, and a lookup of an organization.
 */
package com.ralrovio.checkin.repository.organization

import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Customer
import com.ralrovio.checkin.server.model.customer.CustomersPage
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse

interface OrganizationRepository {
    /** The id of the AdCentral organization under which STANDARD organizations read their settings. */
    suspend fun getAdCentralOrganizationId(): String?

    /** The diagnostic credits (AdCoins) that the organization holds. */
    suspend fun findDiagnosticCredits(verifiedStoreId: Int?, organizationId: Int): DiagnosticCreditsResponse

    /** One page, by name, of the organization's customers whose name, e-mail or phone number holds [query]. */
    suspend fun getCustomers(organizationId: Int, query: String, limit: Int, offset: Int): CustomersPage
    /**
     * Unlike `CustomerRepository`, these return a bare `Customer?`. `getOrganizationById` takes a
     * String id, while the other calls take Int ids.
     */
    suspend fun createCustomer(customer: Customer): Customer?
    suspend fun updateCustomer(customer: Customer): Customer?
    suspend fun getOrganizationById(id: String): Organization?
}
