/*
 * Suspend action whose sole step calls onUpdateDeviceLocks on the screen model; it takes no device
 * or form state.
 */
package com.ralrovio.tradeins.test

import kotlinx.coroutines.CoroutineScope

internal class UpdateDeviceLocksAction(
    private val model: TestThisDeviceScreenModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.onUpdateDeviceLocks()
    }
}
