package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.ScreenModel

import com.adcentral.client.model.core.Customer
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository

import kotlinx.coroutines.flow.MutableSharedFlow

class TestThisDeviceDashboardScreenModel(
    private val tradeInsRepository: TradeInsRepository
): ScreenModel {

    /**
     * No replay or buffer: an emit with no collectors is dropped, and late collectors miss earlier
     * customers.
     */
    val customersFlow = MutableSharedFlow<Customer>()

    suspend fun updateCustomerId(buybackId: String, customerId: Int) {
        tradeInsRepository.updateBuyBackCustomer(buybackId, customerId)
    }
}
