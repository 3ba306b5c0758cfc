/*
 * Turns the model's setFrameEcoDamageLevel into an (EcoDamageLevel) -> Unit callback that passes
 * each value straight through.
 */
package com.ralrovio.tradeins.test

internal class FrameEcoDamageLevelFunction(private val model: TestThisDeviceScreenModel) : (EcoDamageLevel) -> Unit {
    override fun invoke(value: EcoDamageLevel) {
        model.setFrameEcoDamageLevel(value)
    }
}
