/*
 * Counts the items of one model and manufacturer, with a sort position.
 */
package com.ralrovio.checkin.server.model.tradeins

data class DeviceModelSummary(
    val model: String = "",
    val manufacturer: String = "",
    val count: Int = 0,
    val sortOrder: Int = 0,
)
