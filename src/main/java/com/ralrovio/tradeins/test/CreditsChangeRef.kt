/*
 * Bound one-argument reference that forwards each new credits String, unparsed, to onCreditsChange
 * on its receiver, which invoke casts to TestThisDeviceScreenModel.
 */
package com.ralrovio.tradeins.test

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CreditsChangeRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    TestThisDeviceScreenModel::class.java,
    "onCreditsChange",
    "onCreditsChange(Ljava/lang/String;)V",
    0,
) {
    fun invoke(credits: String) {
        (receiver as TestThisDeviceScreenModel).onCreditsChange(credits)
    }
}
