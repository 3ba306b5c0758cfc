/*
 * Turns a search filter into a start and end instant in the system zone. Each range ends at the
 * last millisecond of its final day.
 */
package com.ralrovio.checkin.base.uiControls

import com.ralrovio.checkin.server.model.device.DateFilter
import com.ralrovio.checkin.server.model.device.SearchFilters
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds

/** The range of a search filter, ending with the last millisecond of its last day. */
fun SearchFilters.getDateFilter(): DateFilter {
    val zone = TimeZone.currentSystemDefault()
    val today = Clock.System.now().toLocalDateTime(zone).date
    // The start of today plus one day minus one millisecond gives 23:59:59.999 local time.
    val endOfToday = today.atStartOfDayIn(zone).plus(1.days - 1.milliseconds)
    return when (this) {
        SearchFilters.TODAY -> DateFilter(this, today.atStartOfDayIn(zone), endOfToday)
        // Yesterday ends one millisecond before today starts, so the two ranges never overlap.
        SearchFilters.YESTERDAY -> DateFilter(this, today.minus(DatePeriod(days = 1)).atStartOfDayIn(zone), today.atStartOfDayIn(zone).minus(1.milliseconds))
        // The start is seven calendar days before today and the end is the end of today, so eight
        // days fall inside the range; the thirty-day case is built the same way.
        SearchFilters.LAST_SEVEN_DAYS -> DateFilter(this, today.minus(DatePeriod(days = 7)).atStartOfDayIn(zone), endOfToday)
        SearchFilters.LAST_THIRTY_DAYS -> DateFilter(this, today.minus(DatePeriod(days = 30)).atStartOfDayIn(zone), endOfToday)
        // This fixed start is parsed in UTC, not in the local zone.
        SearchFilters.ALL_TIME -> DateFilter(this, Instant.parse("2020-01-01T00:00:00Z"), endOfToday)
    }
}
