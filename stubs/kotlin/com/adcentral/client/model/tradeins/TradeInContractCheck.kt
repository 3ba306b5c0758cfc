// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

data class TradeInContractCheck(
    val tradeinId: Int = 0,
    val description: String = "",
    val checked: Boolean = false,
)
