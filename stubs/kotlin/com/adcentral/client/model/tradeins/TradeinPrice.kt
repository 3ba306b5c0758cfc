// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

data class TradeinPrice(
    val guaranteedPrice: Float = 0f,
    val publicPrice: Float = 0f,
)
