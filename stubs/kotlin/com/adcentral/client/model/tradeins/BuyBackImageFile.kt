// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import kotlinx.serialization.Serializable

@Serializable
data class BuyBackImageFile(
    val id: String = "",
    val fileName: String = "",
    val contentType: String = "",
    val type: BuybackImageType? = null,
)
