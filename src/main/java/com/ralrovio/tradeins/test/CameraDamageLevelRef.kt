/*
 * Bound one-argument reference that passes a DamageLevel to setCameraDamageLevel on its receiver;
 * a receiver that is not a TestThisDeviceScreenModel makes invoke throw ClassCastException.
 */
package com.ralrovio.tradeins.test

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CameraDamageLevelRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    TestThisDeviceScreenModel::class.java,
    "setCameraDamageLevel",
    "setCameraDamageLevel(Lcom/ralrovio/tradeins/test/DamageLevel;)V",
    0,
) {
    fun invoke(level: DamageLevel) {
        (receiver as TestThisDeviceScreenModel).setCameraDamageLevel(level)
    }
}
