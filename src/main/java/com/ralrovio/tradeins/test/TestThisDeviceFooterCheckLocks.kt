/*
 * Suspending call that starts the model's account-lock check for continuing.
 */
package com.ralrovio.tradeins.test

suspend fun checkAccountLocksForContinue(model: TestThisDeviceScreenModel){
    model.onCheckAccountLocksForContinue()
}
