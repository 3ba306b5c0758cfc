/*
 * Saves a buyback's customer through the trade-ins repository and publishes UI events on a shared
 * flow. A failed save becomes an error notification event, while a successful one emits nothing.
 * Callers collect eventsFlow to show these notifications.
 */
package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.ScreenModel

import com.adcentral.client.model.core.Customer
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class TestThisDeviceDashboardScreenModel(
    private val tradeInsRepository: TradeInsRepository
): ScreenModel {

    /**
     * Public and mutable with default settings, so it has no replay: a value emitted while nobody
     * collects is lost.
     */
    val customersFlow = MutableSharedFlow<Customer>()

    /**
     * Kept private so only this model can emit, and callers receive the read-only view below.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    val eventsFlow = eventsMutableFlow.asSharedFlow()

    /**
     * A failed save (the repository answers null) is reported as an error notification.
     */
    suspend fun updateCustomerId(buybackId: String, customerId: Int) {
        // Only a null answer is treated as failure.
        if (tradeInsRepository.updateBuyBackCustomer(buybackId, customerId) == null) {
            // With no buffer, emit suspends until every current collector has received the event.
            eventsMutableFlow.emit(
                Events.Notification(
                    MR.strings.unexpected_error.localized(),
                    MR.strings.failed_save_customer.localized(),
                    NotificationType.ERROR
                )
            )
        }
    }

    /**
     * Sealed so that a when over Events can be exhaustive; Notification is currently its only
     * case.
     */
    sealed class Events {
        data class Notification(val title: String, val message: String, val type: NotificationType) : Events()
    }
}
