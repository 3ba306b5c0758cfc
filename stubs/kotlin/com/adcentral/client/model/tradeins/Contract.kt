// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import kotlinx.serialization.Serializable

@Serializable
data class Contract(
    val id: Int = 0,
    val signed: Boolean = false,
    val signature: String? = null,
    val files: List<ContractFile> = emptyList(),
)
