// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import com.adcentral.client.model.tradein.TradeinModes
import kotlinx.serialization.Serializable

@Serializable
data class TradeInSettings(
    val organizationId: Int = 0,
    val country: String = "US",
    val tradeinMode: TradeinModes = TradeinModes.AUTOMATED_IOS,
    val useAdcentralServices: Boolean = false,
    val showCarrierOptions: Boolean = true,
    val showAftermarketOptions: Boolean = false,
    val showContactWithLiquid: Boolean = false,
    val showCarrierLockStatusAndroid: Boolean = false,
    /** The diagnostic credits that one trade-in costs. */
    val tradeInCost: Int = 0,
)
