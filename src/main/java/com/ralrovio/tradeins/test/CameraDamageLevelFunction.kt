/*
 * Turns the model's setCameraDamageLevel into a (DamageLevel) -> Unit callback that passes each
 * value straight through.
 */
package com.ralrovio.tradeins.test

private class CameraDamageLevelFunction(private val model: TestThisDeviceScreenModel) : (DamageLevel) -> Unit {
    override fun invoke(value: DamageLevel) {
        model.setCameraDamageLevel(value)
    }
}
