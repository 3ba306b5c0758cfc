/*
 * Turns a state flow into a flow of its queryModels strings, one per source state, with repeats
 * kept.
 */
package com.ralrovio.tradeins.quotes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QueryModelsFlow(
    private val sourceFlow: Flow<BuyBackQuotesScreenModel.State>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
            // Collection runs lazily: nothing reaches the source until a caller collects this
            // flow.
            sourceFlow.collect(QueryModelsCollector(collector))
        }

}
