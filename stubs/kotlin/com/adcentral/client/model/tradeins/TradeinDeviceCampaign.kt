// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

data class TradeinDeviceCampaign(
    val id: Int = 0,
    val deviceBrand: String = "",
    val deviceModel: String = "",
    val capacity: String = "",
    val superValue: Double = 0.0,
    val marketingName: String = "",
    val imeiValidation: Boolean = false,
    val serialNumberValidation: Boolean = false,
)
