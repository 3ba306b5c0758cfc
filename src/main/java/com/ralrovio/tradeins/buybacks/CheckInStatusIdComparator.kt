/*
 * Orders check-in statuses by their id in natural ascending order, using compareValues.
 */
package com.ralrovio.tradeins.buybacks

import com.ralrovio.checkin.server.model.device.CheckInStatus

import kotlin.comparisons.compareValues

internal class CheckInStatusIdComparator : Comparator<CheckInStatus> {
    override fun compare(a: CheckInStatus, b: CheckInStatus): Int = compareValues(a.id, b.id)
}
