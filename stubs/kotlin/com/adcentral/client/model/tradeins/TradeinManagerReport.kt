// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.device.DeviceTest

data class TradeinManagerReport(
    val tradein: BuyBack,
    val test: DeviceTest? = null,
    val customer: Customer,
    val store: Store,
    val fiscalCode: TradeinFiscalCode? = null,
    val campaign: TradeInCampaign? = null,
)
