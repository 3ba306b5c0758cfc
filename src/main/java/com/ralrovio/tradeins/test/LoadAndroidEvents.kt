/*
 * Converts the Android test's capability info to a data repository, then loads events using both
 * the repository and the test.
 */
package com.ralrovio.tradeins.test

import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.device.toAndroidDataRepository

internal suspend fun TestThisDeviceScreenModel.loadAndroidEvents(test: DeviceTest.Android) {
    val capabilities = test.deviceCapabilitiesInfo.toAndroidDataRepository()
    getEvents(capabilities, test)
}
