/*
 * Emits a single Unit into the collector as a start signal.
 */
package com.ralrovio.tradeins.test

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Unit>.emitStartSignal() {
    emit(Unit)
}
