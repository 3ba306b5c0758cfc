// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes

data class TradeinPaymentTransaction(
    val type: TradeinPaymentsTransactionTypes = TradeinPaymentsTransactionTypes.NONE,
    val additionalDetails: String? = null,
    val transactionId: String? = null,
    val amount: Double = 0.0,
)
