// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradein

enum class TradeinGradingTypes {
    A, B, C, D, A_PLUS, A_MINUS, B_PLUS, B_MINUS, C_PLUS, C_MINUS, NOT_WORKING
}
