/*
 * A named date range built from a SearchFilters entry, with start and end instants.
 */
package com.ralrovio.checkin.server.model.device

import com.ralrovio.checkin.base.uiControls.getDateFilter
import kotlinx.datetime.Instant

data class DateFilter(
    val id: SearchFilters,
    val startDate: Instant,
    val endDate: Instant,
) {
    companion object {
        /**
         * These are getters, not stored values, so each read calls getDateFilter again instead of
         * keeping the first result.
         */
        val TODAY: DateFilter get() = SearchFilters.TODAY.getDateFilter()
        val YESTERDAY: DateFilter get() = SearchFilters.YESTERDAY.getDateFilter()
    }
}
