// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import com.adcentral.client.model.core.Store
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinStatusModes
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class BuyBack(
    val id: Int = 0,
    val uuid: String = "",
    val storeId: Int = 0,
    val store: Store? = null,
    val customerId: Int = 0,
    val testId: Int = 0,
    val deviceId: String? = null,
    val createdAt: Instant = Instant.DISTANT_PAST,
    val status: TradeinStatusModes = TradeinStatusModes.STARTED,
    val paymentStatus: TradeinPaymentStatus = TradeinPaymentStatus.UNPAID,
    val tradeinMode: TradeinModes = TradeinModes.AUTOMATED_IOS,
    val deviceManufacturer: String = "",
    val deviceModel: String = "",
    val color: String = "",
    val imei: String = "",
    val imeiStatus: String? = null,
    val imeiHistory: JsonElement? = null,
    val prolog: JsonElement? = null,
    val testCosmetics: JsonElement? = null,
    val grade: TradeinGradingTypes? = null,
    val cost: Double = 0.0,
    val guaranteedPrice: Double = 0.0,
    val guaranteedPriceUntil: Instant? = null,
    val carrierStatus: String = "",
    val isFinanced: Boolean = false,
    val haveAnAfterMarketReplacement: Boolean? = null,
    val paymentMethod: String = "",
    val vendorAddress: String = "",
    val cancellationDetail: String = "",
    val contract: Contract? = null,
    val contractNotifiedAt: Instant? = null,
    val contractSeen: Boolean = false,
    val countryPhoneNotified: String? = null,
    val phoneNotified: String? = null,
    val tableManualTests: List<TradeinTabletManualTest> = emptyList(),
    val offerAccepted: Boolean = false,
    val deviceCapacity: String = "",
    val testCheckedAt: Instant? = null,
)
