// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.device.DeviceModel
import com.adcentral.client.model.tradein.TradeinQuoteStatuses
import kotlinx.datetime.Instant

data class TradeinQuote(
    val id: Int = 0,
    val uuid: String = "",
    val customerId: Int = 0,
    val customer: Customer? = null,
    val deviceModelId: Int = 0,
    val deviceModel: DeviceModel? = null,
    val status: TradeinQuoteStatuses = TradeinQuoteStatuses.INITIAL,
    val creationTime: Instant = Instant.DISTANT_PAST,
    val storeId: Int = 0,
    val deviceModelCapacityId: Int = 0,
    val carrier: DeviceCarrierModes = DeviceCarrierModes.UNLOCKED,
    val estimatedPrice: Int = 0,
)
