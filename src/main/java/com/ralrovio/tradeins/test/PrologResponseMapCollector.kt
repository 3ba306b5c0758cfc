/*
 * Emits each state's prologResponse downstream unchanged, null included, so every upstream state
 * produces exactly one emission; values that are not a State make the cast throw.
 */
package com.ralrovio.tradeins.test

import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.State
import kotlinx.coroutines.flow.FlowCollector

internal class PrologResponseMapCollector<T>(private val downstream: FlowCollector<PrologMobileContentResponse?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val state: State = value as TestThisDeviceScreenModel.State
        downstream.emit(state.prologResponse)
    }
}
