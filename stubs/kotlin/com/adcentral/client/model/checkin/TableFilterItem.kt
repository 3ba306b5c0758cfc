// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.checkin

import kotlinx.datetime.Instant

/** A table filter that a store saved. */
sealed class TableFilterItem {
    abstract val storeId: Int

    data class Date(
        override val storeId: Int,
        val type: String,
        val startDate: Instant,
        val endDate: Instant,
    ) : TableFilterItem()

    data class Status(
        override val storeId: Int,
        val statuses: List<String>,
    ) : TableFilterItem()
}
