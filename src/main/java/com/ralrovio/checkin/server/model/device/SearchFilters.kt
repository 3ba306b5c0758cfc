package com.ralrovio.checkin.server.model.device

import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds

/** The date ranges that the tables filter on, each ending with the last millisecond of its last day. */
enum class SearchFilters {
    TODAY, YESTERDAY, LAST_SEVEN_DAYS, LAST_THIRTY_DAYS, ALL_TIME;

    fun getDateFilter(): DateFilter {
        val zone = TimeZone.currentSystemDefault()
        val today = Clock.System.now().toLocalDateTime(zone).date
        val endOfToday = today.atStartOfDayIn(zone).plus(1.days - 1.milliseconds)
        return when (this) {
            TODAY -> DateFilter(this, today.atStartOfDayIn(zone), endOfToday)
            YESTERDAY -> DateFilter(this, today.minus(DatePeriod(days = 1)).atStartOfDayIn(zone), today.atStartOfDayIn(zone).minus(1.milliseconds))
            LAST_SEVEN_DAYS -> DateFilter(this, today.minus(DatePeriod(days = 7)).atStartOfDayIn(zone), endOfToday)
            LAST_THIRTY_DAYS -> DateFilter(this, today.minus(DatePeriod(days = 30)).atStartOfDayIn(zone), endOfToday)
            ALL_TIME -> DateFilter(this, Instant.parse("2020-01-01T00:00:00Z"), endOfToday)
        }
    }

    companion object {
        fun getByName(name: String): SearchFilters? = entries.firstOrNull { it.name == name }
    }
}
