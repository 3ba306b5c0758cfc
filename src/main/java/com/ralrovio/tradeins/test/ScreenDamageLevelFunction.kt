/*
 * Turns the model's setScreenDamageLevel into a (DamageLevel) -> Unit callback that passes each
 * value straight through.
 */
package com.ralrovio.tradeins.test

private class ScreenDamageLevelFunction(private val model: TestThisDeviceScreenModel) : (DamageLevel) -> Unit {
    override fun invoke(value: DamageLevel) {
        model.setScreenDamageLevel(value)
    }
}
