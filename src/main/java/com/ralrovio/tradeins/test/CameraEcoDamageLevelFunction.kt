/*
 * Turns the model's setCameraEcoDamageLevel into an (EcoDamageLevel) -> Unit callback that passes
 * each value straight through.
 */
package com.ralrovio.tradeins.test

internal class CameraEcoDamageLevelFunction(private val model: TestThisDeviceScreenModel) : (EcoDamageLevel) -> Unit {
    override fun invoke(value: EcoDamageLevel) {
        model.setCameraEcoDamageLevel(value)
    }
}
