// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

data class ContractFile(
    val id: String = "",
    val name: String = "",
)
