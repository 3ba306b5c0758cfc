/*
 * Forwards each upstream state's isCarrierLocked value downstream, null included; the cast in emit
 * throws ClassCastException for any non-State value.
 */
package com.ralrovio.tradeins.test

import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.State
import kotlinx.coroutines.flow.FlowCollector

internal class CarrierLockedMapCollector<T>(private val downstream: FlowCollector<Boolean?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val state: State = value as TestThisDeviceScreenModel.State
        downstream.emit(state.isCarrierLocked)
    }
}
