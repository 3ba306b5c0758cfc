/*
 * Passes an iOS test's basic device info, converted to its data form, to the screen model for
 * activation.
 */
package com.ralrovio.tradeins.test

import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.device.test.toIOSDataRepository
import com.ralrovio.iosdevicetester.DeviceBasicInfo

suspend fun activateDevice(
    model: TestThisDeviceScreenModel,
    test: DeviceTest,
){
    // The cast throws ClassCastException when the test is not DeviceTest.IOS.
    val iosInfo = (test as DeviceTest.IOS).deviceBasicInfo.toIOSDataRepository()
    model.onActivate(iosInfo)
}
