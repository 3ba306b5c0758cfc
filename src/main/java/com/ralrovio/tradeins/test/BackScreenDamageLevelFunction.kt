/*
 * Turns the model's setBackScreenDamageLevel into a (DamageLevel) -> Unit callback that passes
 * each value straight through.
 */
package com.ralrovio.tradeins.test

private class BackScreenDamageLevelFunction(private val model: TestThisDeviceScreenModel) : (DamageLevel) -> Unit {
    override fun invoke(value: DamageLevel) {
        model.setBackScreenDamageLevel(value)
    }
}
