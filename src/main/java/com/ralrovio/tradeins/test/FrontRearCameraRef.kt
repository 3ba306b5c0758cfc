/*
 * Bound one-argument reference that forwards each Boolean to onSetFrontRearCamera on its receiver,
 * which invoke casts to TestThisDeviceScreenModel.
 */
package com.ralrovio.tradeins.test

import kotlin.jvm.internal.FunctionReferenceImpl

internal class FrontRearCameraRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    TestThisDeviceScreenModel::class.java,
    "onSetFrontRearCamera",
    "onSetFrontRearCamera(Z)V",
    0,
) {
    fun invoke(value: Boolean) {
        (receiver as TestThisDeviceScreenModel).onSetFrontRearCamera(value)
    }
}
