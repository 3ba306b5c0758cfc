// Stands in for the AdCentral server's trade-in API: answers from the in-memory AdCentralServer.
// Each part of the module keeps its calls in its own region.
package com.adcentral.server

import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeed
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.TradeInSettings
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import java.util.UUID

class InMemoryTradeInsRepository(private val server: AdCentralServer) : TradeInsRepository {

    /** Replaces the trade-in with [uuid] by [change] of it; null when there is no such trade-in. */
    private fun updateBuyBack(uuid: String, change: (BuyBack) -> BuyBack): BuyBack? = synchronized(server) {
        val index = server.buyBacks.indexOfFirst { it.uuid == uuid }
        if (index < 0) return null
        change(server.buyBacks[index]).also { server.buyBacks[index] = it }
    }

    // region base
    override suspend fun getBuyBack(uuid: String): BuyBack? =
        synchronized(server) { server.buyBacks.firstOrNull { it.uuid == uuid } }

    override suspend fun updateBuyBackCustomer(uuid: String, customerId: Int): BuyBack? =
        updateBuyBack(uuid) { it.copy(customerId = customerId) }

    override suspend fun createBuyBackActivityFeed(
        buybackId: Int,
        item: BuyBackActivityFeedItem,
        userId: String,
        storeId: Int,
    ): BuyBackActivityFeed? = synchronized(server) {
        if (server.buyBacks.none { it.id == buybackId }) return null
        BuyBackActivityFeed(UUID.randomUUID().toString(), buybackId, userId, storeId, item)
            .also { server.activityFeeds.add(it) }
    }

    override suspend fun getTradeInSettings(organizationId: Int, country: String): TradeInSettings? =
        synchronized(server) {
            server.tradeInSettings.firstOrNull { it.organizationId == organizationId && it.country == country }
        }

    override suspend fun findDeviceTest(testId: Int): DeviceTest? =
        synchronized(server) { server.deviceTests.firstOrNull { it.id == testId } }

    override suspend fun updateBuyBackOfferAccepted(uuid: String): BuyBack? =
        updateBuyBack(uuid) { it.copy(offerAccepted = true) }
    // endregion

    // region buybacks
    // endregion

    // region quotes
    // endregion

    // region test
    // endregion

    // region purchase
    // endregion

    // region imei
    // endregion

    // region summary
    // endregion

    // region join
    // endregion
}
