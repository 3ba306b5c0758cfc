// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

data class TradeinFiscalCode(
    val fiscalCode: String = "",
    val countryCode: String = "",
)
