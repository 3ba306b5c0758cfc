/*
 * Date ranges for table filters, with a lookup by exact enum name.
 */
package com.ralrovio.checkin.server.model.device

/** The date ranges that the tables filter on, each ending with the last millisecond of its last day. */
enum class SearchFilters {
    TODAY, YESTERDAY, LAST_SEVEN_DAYS, LAST_THIRTY_DAYS, ALL_TIME;

    companion object {
        /**
         * The match is case-sensitive: "TODAY" matches, and "today" gives null.
         */
        fun getByName(name: String): SearchFilters? = entries.firstOrNull { it.name == name }
    }
}
