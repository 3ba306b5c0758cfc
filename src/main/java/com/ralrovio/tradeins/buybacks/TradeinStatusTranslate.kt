/*
 * Maps each trade-in status to a localized label. STARTED and APPROVED share the in-progress text,
 * and CANCELLED takes its text from the AR strings rather than MR like the others.
 */
package com.ralrovio.tradeins.buybacks

import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.localization.MR
import com.adcentral.localization.two.AR

fun TradeinStatusModes.translate() = when(this) {
    TradeinStatusModes.STARTED,
    TradeinStatusModes.APPROVED -> MR.strings.in_progress.localized()
    TradeinStatusModes.LABEL_SENT -> MR.strings.label_sent.localized()
    TradeinStatusModes.SHIPPED -> MR.strings.shipped.localized()
    TradeinStatusModes.COMPLETED -> MR.strings.completed.localized()
    TradeinStatusModes.PROCESSING -> MR.strings.processing.localized()
    TradeinStatusModes.PURCHASED -> MR.strings.purchased.localized()
    TradeinStatusModes.SOLD_ELSEWHERE -> MR.strings.sold_elsewhere.localized()
    TradeinStatusModes.CANCELLED -> AR.strings.canceled.localized()
}
