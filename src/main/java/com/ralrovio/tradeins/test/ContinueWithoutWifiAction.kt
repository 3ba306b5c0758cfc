/*
 * Suspend action that builds the iOS device record from the test's basic info and passes it, with
 * no Wi-Fi details, to the screen model's onContinueWithoutWifi.
 */
package com.ralrovio.tradeins.test

import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.device.test.toIOSDataRepository

import kotlinx.coroutines.CoroutineScope

internal class ContinueWithoutWifiAction(
    private val model: TestThisDeviceScreenModel,
    private val test: DeviceTest,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only a DeviceTest.IOS passes this cast.
        val device = (test as DeviceTest.IOS).deviceBasicInfo.toIOSDataRepository()
        model.onContinueWithoutWifi(device)
    }
}
