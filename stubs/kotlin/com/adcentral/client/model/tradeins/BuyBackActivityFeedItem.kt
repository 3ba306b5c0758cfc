// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import kotlinx.serialization.Serializable

@Serializable
sealed class BuyBackActivityFeedItem {
    @Serializable
    data class CustomerInfo(
        val customerName: String,
        val message: String,
        val storeId: Int,
    ) : BuyBackActivityFeedItem()
}
