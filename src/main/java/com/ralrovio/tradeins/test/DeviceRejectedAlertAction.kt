/*
 * Suspend action whose sole step asks the screen model to show the device-rejected alert; it reads
 * no state.
 */
package com.ralrovio.tradeins.test

import kotlinx.coroutines.CoroutineScope

internal class DeviceRejectedAlertAction(
    private val model: TestThisDeviceScreenModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.onShowDeviceRejectedAlert()
    }
}
