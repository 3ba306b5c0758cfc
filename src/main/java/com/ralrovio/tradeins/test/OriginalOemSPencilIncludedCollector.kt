/*
 * Turns each State into its isOriginalOemSPencilIncluded value and passes it to a Boolean?
 * collector.
 */
package com.ralrovio.tradeins.test

import kotlinx.coroutines.flow.FlowCollector

internal class OriginalOemSPencilIncludedCollector(
    private val downstream: FlowCollector<Boolean?>,
) : FlowCollector<TestThisDeviceScreenModel.State> {
    override suspend fun emit(value: TestThisDeviceScreenModel.State) {
        // Every State is forwarded, including null values and repeats of the previous value.
        downstream.emit(value.isOriginalOemSPencilIncluded)
    }
}
