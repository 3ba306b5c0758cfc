// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

data class TradeInCampaign(
    val tradeinId: Int = 0,
    val brand: String = "",
    val deviceModel: String = "",
    val capacity: String = "",
    val imei: String? = null,
    val serialNumber: String? = null,
    val ean: String? = null,
    val acceptedPrice: Double = 0.0,
    val superValue: Double = 0.0,
    val storeId: Int = 0,
    val marketingName: String = "",
    val sku: String = "",
    val imeiSnValidated: Boolean? = null,
)
