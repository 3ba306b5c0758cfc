// Stands in for the AdCentral server's customer API: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.server.model.customer.CustomerResult

class InMemoryCustomerRepository(private val server: AdCentralServer) : CustomerRepository {
    override suspend fun get(id: Int): CustomerResult = synchronized(server) {
        server.customers.firstOrNull { it.id == id }?.let { CustomerResult.Success(it) }
            ?: CustomerResult.Error("Customer $id not found")
    }
}
