// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class BuyBack(
    val id: Int = 0,
    val uuid: String = "",
    val storeId: Int = 0,
    val customerId: Int = 0,
    val testId: Int = 0,
    val imeiStatus: String? = null,
    val imeiHistory: JsonElement? = null,
    val offerAccepted: Boolean = false,
)
