/*
 * Turns the model's setBackScreenEcoDamageLevel into an (EcoDamageLevel) -> Unit callback that
 * passes each value straight through.
 */
package com.ralrovio.tradeins.test

internal class BackScreenEcoDamageLevelFunction(private val model: TestThisDeviceScreenModel) : (EcoDamageLevel) -> Unit {
    override fun invoke(value: EcoDamageLevel) {
        model.setBackScreenEcoDamageLevel(value)
    }
}
