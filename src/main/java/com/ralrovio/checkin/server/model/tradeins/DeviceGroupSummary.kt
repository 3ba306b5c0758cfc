/*
 * Counts the items in one group. groupValue defaults to the description when it is not given.
 */
package com.ralrovio.checkin.server.model.tradeins

data class DeviceGroupSummary(
    val description: String = "",
    val count: Int = 0,
    val groupValue: String = description,
)
