/*
 * Bound reference taking no arguments, as its arity of 0 states, whose invoke calls
 * onCloseCreditsModal on the TestThisDeviceScreenModel receiver.
 */
package com.ralrovio.tradeins.test

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CloseCreditsModalRef(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    TestThisDeviceScreenModel::class.java,
    "onCloseCreditsModal",
    "onCloseCreditsModal()V",
    0,
) {
    fun invoke() {
        (receiver as TestThisDeviceScreenModel).onCloseCreditsModal()
    }
}
