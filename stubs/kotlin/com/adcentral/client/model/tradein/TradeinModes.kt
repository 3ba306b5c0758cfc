// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradein

enum class TradeinModes { AUTOMATED_IOS, TRADE_IN_TABLETS, MANUAL }
