package com.ralrovio.tradeins.test

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits exactly one Unit per collection, then completes.
 */
internal class StartSignalEmitter {
    // Emits an initial Unit when the flow starts.
    suspend fun execute(it: FlowCollector<Unit>) {
        it.emit(value = Unit)
    }
}
