/*
 * Turns the model's onSetAftermarketOption into a (Boolean) -> Unit callback that passes each
 * value straight through.
 */
package com.ralrovio.tradeins.test

private class AftermarketOptionFunction(private val model: TestThisDeviceScreenModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        model.onSetAftermarketOption(value)
    }
}
