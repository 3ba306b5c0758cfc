// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import com.adcentral.client.model.tradein.TradeinPayoutMethods

data class PayoutMethod(
    val id: Int = 0,
    val storeId: Int = 0,
    val type: TradeinPayoutMethods = TradeinPayoutMethods.VENMO,
    val details: String = "",
    val isEnabled: Boolean = false,
    val accountUser: String = "",
    val accountNumber: String? = null,
    val isDefault: Boolean = false,
)
