// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

data class TradeinStoreSettings(
    val id: Int = 0,
    val storeId: Int = 0,
    val quotesInitialSms: String = "",
    val quotesRetargetSms: String = "",
)
