package com.ralrovio.tradeins.test

import kotlin.jvm.internal.FunctionReferenceImpl

internal class FrontRearCameraRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    TestThisDeviceScreenModel::class.java,
    "onSetFrontRearCamera",
    "onSetFrontRearCamera(Z)V",
    0,
), (Boolean) -> Unit {
    /**
     * The receiver is cast on every call, so another type fails only when invoked.
     */
    override fun invoke(value: Boolean) {
        (receiver as TestThisDeviceScreenModel).onSetFrontRearCamera(value)
    }
}
