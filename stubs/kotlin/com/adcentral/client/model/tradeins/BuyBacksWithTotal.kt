// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

data class BuyBacksWithTotal(
    val buybacks: List<BuyBack> = emptyList(),
    val total: Int = 0,
)
