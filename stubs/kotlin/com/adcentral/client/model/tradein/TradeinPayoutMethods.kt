// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradein

enum class TradeinPayoutMethods {
    VENMO, PAYPAL, CASH_APP, ZELLE, ACH_TRANSFER
}
