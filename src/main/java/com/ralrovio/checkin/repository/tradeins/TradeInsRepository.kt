package com.ralrovio.checkin.repository.tradeins

import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeed
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.TradeInSettings

/**
 * The AdCentral server's trade-in calls. A null result means the call failed.
 * Each part of the module keeps its calls in its own region.
 */
interface TradeInsRepository {
    // region base
    suspend fun getBuyBack(uuid: String): BuyBack?
    suspend fun updateBuyBackCustomer(uuid: String, customerId: Int): BuyBack?
    suspend fun createBuyBackActivityFeed(
        buybackId: Int,
        item: BuyBackActivityFeedItem,
        userId: String,
        storeId: Int,
    ): BuyBackActivityFeed?
    suspend fun getTradeInSettings(organizationId: Int, country: String): TradeInSettings?
    suspend fun findDeviceTest(testId: Int): DeviceTest?
    suspend fun updateBuyBackOfferAccepted(uuid: String): BuyBack?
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
