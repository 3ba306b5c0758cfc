/*
 * Asks for a trade-in quote on a device model and capacity for a store's customer. The status
 * starts as INITIAL unless it is set.
 */
package com.ralrovio.checkin.server.model.tradeins

import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.tradein.TradeinQuoteStatuses

data class SendQuoteRequest(
    val storeId: Int,
    val customerId: Int,
    val deviceModelId: Int,
    val deviceModelCapacityId: Int,
    val carrier: DeviceCarrierModes,
    val estimatedPrice: Int,
    val status: TradeinQuoteStatuses = TradeinQuoteStatuses.INITIAL,
)
