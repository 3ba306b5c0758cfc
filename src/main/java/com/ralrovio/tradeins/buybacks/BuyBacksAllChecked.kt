/*
 * Publishes true only when buy-backs exist and every one's id is in the checked rows; an empty
 * list gives false.
 */
package com.ralrovio.tradeins.buybacks

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

internal suspend fun ProduceStateScope<Boolean>.updateAllChecked(
    stateDelegate: State<TradeInsScreenModel.State>,
) {
    val buyBacks = stateDelegate.value.buyBacks
    value = buyBacks.isNotEmpty() && buyBacks.all { stateDelegate.value.checkedRows.contains(it.id) }
}
