/*
 * Bound one-argument reference that passes a DamageLevel to setScreenDamageLevel on its receiver;
 * a receiver that is not a TestThisDeviceScreenModel makes invoke throw ClassCastException.
 */
package com.ralrovio.tradeins.test

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScreenDamageLevelRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    TestThisDeviceScreenModel::class.java,
    "setScreenDamageLevel",
    "setScreenDamageLevel(Lcom/ralrovio/tradeins/test/DamageLevel;)V",
    0,
) {
    fun invoke(level: DamageLevel) {
        (receiver as TestThisDeviceScreenModel).setScreenDamageLevel(level)
    }
}
