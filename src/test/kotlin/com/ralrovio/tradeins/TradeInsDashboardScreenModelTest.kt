/*
 * Checks the dashboard model's customer assignment against the in-memory server. The same
 * assignment made twice saves customer 2 and writes exactly one activity-feed entry, whose item
 * carries that customer's seeded name. An assignment to an unknown trade-in sends a Notification
 * and writes no entry.
 */
package com.ralrovio.tradeins

import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TradeInsDashboardScreenModelTest : ServerTest() {
    /**
     * JUnit makes a new test instance per method, so each test gets its own model and server.
     */
    private val model = TradeInsDashboardScreenModel(tradeIns, customers)

    @Test
    fun `assigning a customer saves it and records the assignment once`() = runBlocking {
        val buyBack = addBuyBack()
        model.updateCustomerId(userId = "user-1", buybackUuid = buyBack.uuid, customerId = 2)
        model.updateCustomerId(userId = "user-1", buybackUuid = buyBack.uuid, customerId = 2)

        assertEquals(2, tradeIns.getBuyBack(buyBack.uuid)!!.customerId)
        val entries = server.activityFeeds.filter { it.buybackId == buyBack.id }
        assertEquals(1, entries.size)
        val item = entries.single().feedData as BuyBackActivityFeedItem.CustomerInfo
        assertEquals("Ben Carter", item.customerName)
    }

    @Test
    fun `a failed save notifies failed_save_customer`() = runBlocking {
        val event = async { model.eventsFlow.first() }
        // Lets the async collector run and subscribe before the failing call emits; without it the
        // notification could be sent before first() listens.
        kotlinx.coroutines.yield()
        model.updateCustomerId(userId = "user-1", buybackUuid = "missing", customerId = 2)
        val notification = event.await() as TradeInsDashboardScreenModel.Events.Notification
        assertEquals("The customer could not be saved.", notification.message)
        assertTrue(server.activityFeeds.isEmpty())
    }
}
