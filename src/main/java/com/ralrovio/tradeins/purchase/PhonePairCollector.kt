package com.ralrovio.tradeins.purchase

import kotlinx.coroutines.flow.FlowCollector

/** Collector variant that maps the state emissions into the phone-code/number pair. */
class PhonePairCollector(
    private val downstream: FlowCollector<Pair<String, String>>
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // Throws ClassCastException, ending the collection, if upstream emits anything other than
        // State.
        val state = value as BuyBackPurchaseScreenModel.State
        downstream.emit(state.phoneCode to state.phoneNumber)
    }
}
