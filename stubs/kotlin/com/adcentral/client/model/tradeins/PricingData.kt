// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.tradein.TradeinGradingTypes

data class PricingData(
    val grading: TradeinGradingTypes,
    val organizationId: Int,
    val modelName: String,
    val countryCode: String,
    val capacity: Int,
    val carrierMode: DeviceCarrierModes,
    val hasExcessiveDamage: Boolean = false,
    val isNotLargeCarrier: Boolean = false,
    val missingOemPencil: Boolean = false,
)
