// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

/** One page of an organization's trade-ins, and how many match in all. */
data class TradeinsPage(
    val rows: List<BuyBack> = emptyList(),
    val totalCount: Int = 0,
)
