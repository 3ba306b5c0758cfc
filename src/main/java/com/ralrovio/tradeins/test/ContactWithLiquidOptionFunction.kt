/*
 * Turns the model's onSetContactWithLiquidOption into a (Boolean) -> Unit callback that passes
 * each value straight through.
 */
package com.ralrovio.tradeins.test

internal class ContactWithLiquidOptionFunction(private val model: TestThisDeviceScreenModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.onSetContactWithLiquidOption(value)
    }
}
