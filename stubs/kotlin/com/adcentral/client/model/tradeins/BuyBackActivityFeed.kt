// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class BuyBackActivityFeed(
    val id: String = "",
    val buybackId: Int = 0,
    val userId: String = "",
    val storeId: Int = 0,
    val feedData: BuyBackActivityFeedItem,
    val createdAt: Instant = Instant.DISTANT_PAST,
)
