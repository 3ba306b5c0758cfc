// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinStatusModes

/** The ARGB colour of a status, as stored in the activity feed. */
fun TradeinStatusModes.getColor(): Int = when (this) {
    TradeinStatusModes.STARTED -> 0xFF9E9E9E
    TradeinStatusModes.APPROVED -> 0xFF03A9F4
    TradeinStatusModes.PURCHASED -> 0xFF4CAF50
    TradeinStatusModes.LABEL_SENT -> 0xFF673AB7
    TradeinStatusModes.SHIPPED -> 0xFF3F51B5
    TradeinStatusModes.PROCESSING -> 0xFFFF9800
    TradeinStatusModes.COMPLETED -> 0xFF2E7D32
    TradeinStatusModes.SOLD_ELSEWHERE -> 0xFF795548
    TradeinStatusModes.CANCELLED -> 0xFFF44336
}.toInt()

/** The position of a status in a trade-in's life, first to last. */
fun TradeinStatusModes.getOrder(): Int = ordinal + 1

/** A trade-in that was only started has no status of its own yet. */
fun TradeinStatusModes.isStatusless(): Boolean = this == TradeinStatusModes.STARTED

fun TradeinPaymentStatus.getTranslation(): String = when (this) {
    TradeinPaymentStatus.PAID -> "Paid"
    TradeinPaymentStatus.UNPAID -> "Unpaid"
}

/** The short grade, in every grading [mode]. */
fun TradeinGradingTypes.getDescription(mode: TradeinGradingModes): String = when (this) {
    TradeinGradingTypes.A_PLUS -> "A+"
    TradeinGradingTypes.A_MINUS -> "A-"
    TradeinGradingTypes.B_PLUS -> "B+"
    TradeinGradingTypes.B_MINUS -> "B-"
    TradeinGradingTypes.C_PLUS -> "C+"
    TradeinGradingTypes.C_MINUS -> "C-"
    TradeinGradingTypes.NOT_WORKING -> "Not working"
    else -> name
}
