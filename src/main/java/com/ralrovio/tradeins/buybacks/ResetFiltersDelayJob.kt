/*
 * Waits one second, then clears the search and reloads the buybacks, but only if the query
 * captured at creation was empty.
 */
package com.ralrovio.tradeins.buybacks

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal class ResetFiltersDelayJob(
    private val query: String,
    private val model: TradeInsScreenModel,
) {
    suspend fun run() {
        delay(1.seconds)
        if (query.isEmpty()) {
            model . onSearch ("")
            model . getBuyBacks ()
        }
    }
}
