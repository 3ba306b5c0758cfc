/*
 * Turns the model's setFrameDamageLevel into a (DamageLevel) -> Unit callback that passes each
 * value straight through.
 */
package com.ralrovio.tradeins.test

private class FrameDamageLevelFunction10(private val model: TestThisDeviceScreenModel) : (DamageLevel) -> Unit {
    override fun invoke(value: DamageLevel) {
        model.setFrameDamageLevel(value)
    }
}
