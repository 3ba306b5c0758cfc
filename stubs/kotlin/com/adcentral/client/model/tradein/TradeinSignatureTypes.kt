// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradein

enum class TradeinSignatureTypes {
    CONTRACT, TERMS
}
