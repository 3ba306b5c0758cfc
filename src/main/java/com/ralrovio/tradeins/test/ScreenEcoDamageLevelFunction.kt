/*
 * Turns the model's setScreenEcoDamageLevel into an (EcoDamageLevel) -> Unit callback that passes
 * each value straight through.
 */
package com.ralrovio.tradeins.test

internal class ScreenEcoDamageLevelFunction(private val model: TestThisDeviceScreenModel) : (EcoDamageLevel) -> Unit {
    override fun invoke(value: EcoDamageLevel) {
        model.setScreenEcoDamageLevel(value)
    }
}
