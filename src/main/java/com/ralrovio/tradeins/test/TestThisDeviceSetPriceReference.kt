/*
 * Returns setPrice bound to this model, usable as a String callback.
 */
package com.ralrovio.tradeins.test

fun setPriceReference(model: TestThisDeviceScreenModel): (String) -> Unit{
    return model::setPrice
}
