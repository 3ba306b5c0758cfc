// Stands in for the AdCentral server's organization API: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Customer
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.server.model.customer.CustomersPage
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse

class InMemoryOrganizationRepository(private val server: AdCentralServer) : OrganizationRepository {
    override suspend fun getAdCentralOrganizationId(): String? = server.adCentralOrganizationId

    /** Credits are bought: an organization holds none until a test gives it some (AdCentralServer.credits). */
    override suspend fun findDiagnosticCredits(verifiedStoreId: Int?, organizationId: Int): DiagnosticCreditsResponse =
        synchronized(server) {
            if (server.organizations.none { it.id == organizationId }) {
                DiagnosticCreditsResponse.Error(DiagnosticCreditsResponse.ErrorData("Organization $organizationId not found"))
            } else {
                DiagnosticCreditsResponse.Success(server.credits[organizationId] ?: 0)
            }
        }

    override suspend fun getCustomers(organizationId: Int, query: String, limit: Int, offset: Int): CustomersPage =
        synchronized(server) {
            val q = query.trim()
            val matching = server.customers
                .filter { it.organizationId == organizationId }
                .filter { q.isEmpty() || listOf(it.name, it.email ?: "", it.phoneNumber).any { f -> f.contains(q, ignoreCase = true) } }
                .sortedBy { it.name.lowercase() }
            CustomersPage(matching.drop(offset).take(limit), matching.size)
        }

    /** Null when the customer has no name or its organization is unknown. */
    override suspend fun createCustomer(customer: Customer): Customer? = synchronized(server) {
        if (customer.name.isBlank() || server.organizations.none { it.id == customer.organizationId }) return null
        customer.copy(id = server.nextId()).also { server.customers.add(it) }
    }

    /** Null when there is no such customer or it has no name. */
    override suspend fun updateCustomer(customer: Customer): Customer? = synchronized(server) {
        val index = server.customers.indexOfFirst { it.id == customer.id }
        if (index < 0 || customer.name.isBlank()) return null
        customer.also { server.customers[index] = it }
    }

    override suspend fun getOrganizationById(id: String): Organization? =
        synchronized(server) { server.organizations.firstOrNull { it.id.toString() == id } }
}
