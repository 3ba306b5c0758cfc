/*
 * The count of trade-ins in one status and their share as a percentage.
 */
package com.ralrovio.checkin.server.model.tradeins

import com.adcentral.client.model.tradein.TradeinStatusModes

data class StatusGroupSummary(
    val status: TradeinStatusModes,
    val count: Int = 0,
    val percentage: Double = 0.0,
)
