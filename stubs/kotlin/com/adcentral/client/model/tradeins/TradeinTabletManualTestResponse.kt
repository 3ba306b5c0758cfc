// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

data class TradeinTabletManualTestResponse(
    val description: String = "",
    val reductionMax: Int = 0,
)
