// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradein

enum class TradeinStatusModes {
    STARTED, APPROVED, PURCHASED, LABEL_SENT, SHIPPED, PROCESSING, COMPLETED, SOLD_ELSEWHERE, CANCELLED
}
