/*
 * Runs getDeviceModels under modelMutex, so overlapping model reloads run one at a time.
 */
package com.ralrovio.tradeins.quotes

import kotlinx.coroutines.sync.withLock

internal suspend fun BuyBackQuotesScreenModel.reloadDeviceModels(input: String) {
    modelMutex.withLock {
        getDeviceModels()
    }
}
