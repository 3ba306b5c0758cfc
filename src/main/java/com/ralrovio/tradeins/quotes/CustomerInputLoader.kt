/*
 * Runs getCustomers under customersMutex, so overlapping customer reloads run one at a time.
 */
package com.ralrovio.tradeins.quotes

import kotlinx.coroutines.sync.withLock

internal suspend fun BuyBackQuotesScreenModel.reloadCustomers(customerInput: String) {
    customersMutex.withLock {
        getCustomers()
    }
}
