package com.ralrovio.checkin.model

import com.adcentral.client.model.core.Store
import com.ralrovio.checkin.server.model.tradeins.DeviceGroupSummary
import com.ralrovio.checkin.server.model.tradeins.DeviceModelSummary
import com.ralrovio.checkin.server.model.tradeins.StatusGroupSummary

/** The trade-ins summary report of a store over a date range. */
data class PrintBuybackSummaryModel(
    val date: String = "",
    val count: Int = 0,
    val cost: Double = 0.0,
    val revenue: Double = 0.0,
    val profit: Double = 0.0,
    val models: List<DeviceModelSummary> = emptyList(),
    val grading: List<DeviceGroupSummary> = emptyList(),
    val store: Store = Store(),
    val summaryTradeInsStatus: List<StatusGroupSummary> = emptyList(),
)
