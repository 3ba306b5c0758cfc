// Stands in for the AdCentral server's customer API: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.adcentral.client.model.core.Customer
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.server.model.customer.CustomerResult
import com.ralrovio.checkin.server.model.customer.CustomersResult

class InMemoryCustomerRepository(private val server: AdCentralServer) : CustomerRepository {
    override suspend fun get(id: Int): CustomerResult = synchronized(server) {
        server.customers.firstOrNull { it.id == id }?.let { CustomerResult.Success(it) }
            ?: CustomerResult.Error("Customer $id not found")
    }

    override suspend fun search(organizationId: Int, query: String): CustomersResult = synchronized(server) {
        val q = query.trim()
        CustomersResult.Success(
            server.customers
                .filter { it.organizationId == organizationId }
                .filter { q.isEmpty() || listOf(it.name, it.email ?: "", it.phoneNumber).any { f -> f.contains(q, ignoreCase = true) } }
                .sortedBy { it.name.lowercase() }
        )
    }

    override suspend fun create(customer: Customer): CustomerResult = synchronized(server) {
        if (customer.firstName.isBlank() && customer.lastName.isBlank()) return CustomerResult.Error("A customer needs a name")
        val created = customer.copy(id = server.nextId(), name = "${customer.firstName} ${customer.lastName}".trim())
        server.customers.add(created)
        CustomerResult.Success(created)
    }

    override suspend fun update(customer: Customer): CustomerResult = synchronized(server) {
        val index = server.customers.indexOfFirst { it.id == customer.id }
        if (index < 0) return CustomerResult.Error("Customer ${customer.id} not found")
        if (customer.firstName.isBlank() && customer.lastName.isBlank()) return CustomerResult.Error("A customer needs a name")
        val updated = customer.copy(name = "${customer.firstName} ${customer.lastName}".trim())
        server.customers[index] = updated
        CustomerResult.Success(updated)
    }

    override suspend fun get(customerIds: List<Int>): CustomersResult = synchronized(server) {
        CustomersResult.Success(server.customers.filter { it.id in customerIds })
    }

    private fun customersOfStore(storeId: Int): List<Customer> {
        val organizationId = server.stores.firstOrNull { it.id == storeId }?.organizationId ?: return emptyList()
        return server.customers.filter { it.organizationId == organizationId }
    }

    override suspend fun existsCustomerPhoneNumber(store: Int, phoneCode: String, phone: String): Boolean =
        synchronized(server) { customersOfStore(store).any { it.phoneCode == phoneCode && it.phoneNumber == phone } }

    override suspend fun existsCustomerEmail(storeId: Int, email: String): Boolean =
        synchronized(server) { customersOfStore(storeId).any { it.email.equals(email, ignoreCase = true) } }
}
