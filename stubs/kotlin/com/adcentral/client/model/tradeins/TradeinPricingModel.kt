// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

/** A device's top price and its price when it does not work. */
data class TradeinPricingModel(
    val price: Double = 0.0,
    val notWorkingPrice: Double = 0.0,
)
