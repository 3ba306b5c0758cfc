// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.checkin

/** A filter that a store saved for one of its tables. */
data class TableFilter(
    val storeId: Int,
    val type: CheckinTableFilterTypes,
    val feature: CheckinFeatureTypes,
    val data: TableFilterItem,
)
