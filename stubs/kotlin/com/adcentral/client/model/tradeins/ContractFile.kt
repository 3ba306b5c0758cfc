// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import kotlinx.serialization.Serializable

@Serializable
data class ContractFile(
    val id: String = "",
    val name: String = "",
)
