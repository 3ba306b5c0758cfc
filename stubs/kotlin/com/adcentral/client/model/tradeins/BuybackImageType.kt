// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

enum class BuybackImageType {
    FRONT, BACK, LEFT, RIGHT, BOTTOM, RECEIPT, UNKNOWN__
}
