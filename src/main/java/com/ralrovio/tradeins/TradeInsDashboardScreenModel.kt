/*
 * Reassigns a buyback's customer and records the change in its activity feed. updateCustomerId
 * reads the buyback, saves the new customer id through the repository, and on success passes the
 * previous customer id to createActivityFeedCustomer. That method looks up the new customer and
 * posts a feed entry naming them. A failed save or a failed customer lookup is instead sent as an
 * error notification on eventsFlow for the screen to collect.
 */
package com.ralrovio.tradeins

import cafe.adriel.voyager.core.model.ScreenModel
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.customer.CustomerResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class TradeInsDashboardScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val customerRepository: CustomerRepository,
) : ScreenModel {
    val selectedBuyBack = MutableStateFlow<String?>(null)
    val customersFlow =
        MutableSharedFlow<Customer>()

    sealed class Events {
        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS
        ) : Events()
    }

    /**
     * This flow has no replay or buffer, so an event emitted while nothing is collecting is
     * dropped, and emit waits for the current collectors to take it.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    val eventsFlow = eventsMutableFlow.asSharedFlow()


    suspend fun updateCustomerId(
        userId: String,
        buybackUuid: String,
        customerId: Int
    ) {
        // The buyback is read before the update so that its previous customer id is still
        // available to compare with the new one.
        val buyback =
            tradeInsRepository.getBuyBack(uuid = buybackUuid)
        val updated =
            tradeInsRepository.updateBuyBackCustomer(
                uuid = buybackUuid,
                customerId = customerId
            )

        // A null result counts as a failed save and produces an error notification instead of a
        // feed entry.
        if (updated != null) {
            createActivityFeedCustomer(
                buybackId = buyback!!.id,
                userId = userId,
                oldCustomerId = buyback.customerId,
                customerId = customerId,
                storeId = buyback.storeId
            )

        } else {
            eventsMutableFlow.emit(
                Events.Notification(
                    title = MR.strings.unexpected_error.localized(),
                    message = MR.strings.failed_save_customer.localized(),
                    type = NotificationType.ERROR
                )
            )
        }
    }


    private suspend fun createActivityFeedCustomer(
        buybackId: Int,
        customerId: Int,
        oldCustomerId: Int,
        storeId: Int,
        userId: String
    ) {
        // Assigning the same customer again, for example old id 42 and new id 42, makes no lookup
        // and writes no feed entry.
        if (customerId == oldCustomerId) return

        // The new customer is fetched only to put their name in the feed entry; if the lookup
        // fails, the customer change stays saved but is not logged.
        when (val customerResult = customerRepository.get(customerId)) {
            is CustomerResult.Error -> eventsMutableFlow.emit(
                Events.Notification(
                    MR.strings.unexpected_error.localized(),
                    MR.strings.failed_create_activity_feed.localized(),
                    NotificationType.ERROR
                )
            )

            is CustomerResult.Success -> {
                val activityFeedItem =
                    BuyBackActivityFeedItem.CustomerInfo(
                        customerName = customerResult.customer.name,
                        message = MR.strings.tradein_customer_assigned.localized(),
                        storeId = storeId
                    )
                tradeInsRepository.createBuyBackActivityFeed(
                    buybackId = buybackId,
                    item = activityFeedItem,
                    userId = userId,
                    storeId = storeId
                )
            }
        }
    }

    override fun onDispose() {
        super.onDispose()
    }
}
