/*
 * Passes each emitted state's queryModels string on to the wrapped collector and drops the rest of
 * the state.
 */
package com.ralrovio.tradeins.quotes

import kotlinx.coroutines.flow.FlowCollector

class QueryModelsCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<BuyBackQuotesScreenModel.State> {
    override suspend fun emit(value: BuyBackQuotesScreenModel.State) {
        collector.emit(value.queryModels)
    }

}
