/*
 * Zero-argument bound reference whose invoke calls onCloseCreditsModal on the receiver, the same
 * target and signature as CloseCreditsModalRef.
 */
package com.ralrovio.tradeins.test

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CreditsModalCloseRef(receiver: Any?) : FunctionReferenceImpl(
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
