// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradein

enum class TradeinModes { AUTOMATED_IOS, AUTOMATED_ALL, AUTOMATED_TEST, TRADE_IN_TABLETS, MANUAL }
