// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradein

enum class TradeinGradingModes {
    STANDARD, CMR_MODE, ECO_MODE
}
