/*
 * Shows the activation-result alert when hasMdm() holds; otherwise shows the rejected alert, then
 * suspends one second.
 */
package com.ralrovio.tradeins.test

import kotlinx.coroutines.delay

internal suspend fun TestThisDeviceScreenModel.runActivationTimer() {
    if (hasMdm()) {
        showDeviceActivationResultAlert()
    } else {
        showDeviceRejectedAlert()
        delay(1000L)
    }
}
