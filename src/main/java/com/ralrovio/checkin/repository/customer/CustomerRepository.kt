package com.ralrovio.checkin.repository.customer

import com.ralrovio.checkin.server.model.customer.CustomerResult

interface CustomerRepository {
    suspend fun get(id: Int): CustomerResult
}
