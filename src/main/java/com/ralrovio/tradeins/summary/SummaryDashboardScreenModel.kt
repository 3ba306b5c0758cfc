/*
 * Screen model that turns trade-in customer saves and ID copies into notification events for the
 * screen. Both paths emit into one private shared flow, exposed read-only as eventsFlow; a failed
 * save emits an error notification, and a copy always emits a success notification.
 */
package com.ralrovio.tradeins.summary

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.core.Customer
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class SummaryDashboardScreenModel(
    private val tradeInsRepository: TradeInsRepository,
) : ScreenModel {

    val customersFlow = MutableSharedFlow<Customer>()
    /**
     * With default settings there is no replay or buffer, so emit suspends until collectors
     * receive the event, and events sent while nothing collects are dropped.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    val eventsFlow = eventsMutableFlow.asSharedFlow()


    /**
     * A failed save (the repository answers null) is reported as an error notification.
     */
    suspend fun updateCustomerId(buybackId: String, customerId: Int){
        // A successful save emits nothing.
        if (tradeInsRepository.updateBuyBackCustomer(buybackId, customerId) == null) {
            eventsMutableFlow.emit(
                Events.Notification(
                    MR.strings.unexpected_error.localized(),
                    MR.strings.failed_save_customer.localized(),
                    NotificationType.ERROR
                )
            )
        }
    }

    fun onCopyId(){
        // onCopyId does not suspend, so it launches a coroutine in screenModelScope to make the
        // suspending emit.
        launchDefault(screenModelScope) {
            eventsMutableFlow.emit(
                Events.Notification(
                    MR.strings.copy_successful.localized(),
                    MR.strings.id_copied.localized(),
                    NotificationType.SUCCESS
                )
            )
        }
    }

    sealed class Events{
        /**
         * The type defaults to SUCCESS, so error notifications must pass ERROR explicitly.
         */
        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS
        ): Events()
    }
}
