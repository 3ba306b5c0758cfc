/*
 * Bound one-argument reference that forwards each Boolean to onSetOemSPencilOption on its
 * receiver, which invoke casts to TestThisDeviceScreenModel.
 */
package com.ralrovio.tradeins.test

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OemSPencilOptionRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    TestThisDeviceScreenModel::class.java,
    "onSetOemSPencilOption",
    "onSetOemSPencilOption(Z)V",
    0,
) {
    fun invoke(value: Boolean) {
        (receiver as TestThisDeviceScreenModel).onSetOemSPencilOption(value)
    }
}
