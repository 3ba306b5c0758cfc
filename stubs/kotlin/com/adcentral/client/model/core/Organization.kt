// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.core

import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinModes
import kotlinx.serialization.Serializable

@Serializable
data class Organization(
    val id: Int = 0,
    val uuid: String = "",
    val name: String = "",
    val type: OrganizationTypes = OrganizationTypes.MAINSTREAM,
    val tradeinMode: TradeinModes = TradeinModes.AUTOMATED_IOS,
    val tradeinGradingMode: TradeinGradingModes = TradeinGradingModes.STANDARD,
    val allowEditTradeinPricing: Boolean? = null,
    val allowCampaigns: Boolean = false,
    val allowSkipTradeInValidations: Boolean = false,
)
