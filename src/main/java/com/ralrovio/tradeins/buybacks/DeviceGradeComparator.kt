package com.ralrovio.tradeins.buybacks

import com.ralrovio.checkin.server.model.tradeins.DeviceGroupSummary
import kotlin.comparisons.compareValues

// Orders device group summaries by their group value, ascending
class DeviceGradeComparator : Comparator<DeviceGroupSummary> {
    override fun compare(a: DeviceGroupSummary, b: DeviceGroupSummary): Int {
        // compareValues sorts null group values before any non-null value.
        return compareValues(a.groupValue,
            b.groupValue)
    }
}
