// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import com.adcentral.client.model.tradein.TradeinTabletManualTestTypes
import kotlinx.serialization.Serializable

@Serializable
data class TradeinTabletManualTest(
    val id: Int = 0,
    val description: String = "",
    val reduction: Int = 0,
    val storeId: Int = 0,
    val buybackId: Int = 0,
    val type: TradeinTabletManualTestTypes = TradeinTabletManualTestTypes.SCREEN,
)
