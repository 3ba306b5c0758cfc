/*
 * Maps each emitted screen state to its queryTradeinQuotes, passing repeated values through
 * unchanged.
 */
package com.ralrovio.tradeins.quotes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<BuyBackQuotesScreenModel.State>.queryTradeinQuotesFlow() =
    map { it.queryTradeinQuotes }
