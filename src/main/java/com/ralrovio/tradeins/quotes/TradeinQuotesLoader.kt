/*
 * Runs getTradeinQuotes under tradeinQuotesMutex; a second caller suspends until the first
 * finishes.
 */
package com.ralrovio.tradeins.quotes

import kotlinx.coroutines.sync.withLock

internal suspend fun BuyBackQuotesScreenModel.reloadTradeinQuotes(queryTradeinQuotes: String) {
    tradeinQuotesMutex.withLock {
        getTradeinQuotes()
    }
}
