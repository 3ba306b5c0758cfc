/*
 * Bound one-argument reference that forwards each Boolean to onSetAftermarketOption on its
 * receiver, which invoke casts to TestThisDeviceScreenModel.
 */
package com.ralrovio.tradeins.test

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AftermarketOptionRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    TestThisDeviceScreenModel::class.java,
    "onSetAftermarketOption",
    "onSetAftermarketOption(Z)V",
    0,
) {
    fun invoke(value: Boolean) {
        (receiver as TestThisDeviceScreenModel).onSetAftermarketOption(value)
    }
}
