package com.ralrovio.checkin.device.test

import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.device.convertDeviceModel
import com.ralrovio.checkin.model.device.IosDeviceTestInfo

/** The server's iOS test as the tester's results. */
fun DeviceTest.IOS.toDataRepository(): IosDeviceTestInfo = IosDeviceTestInfo(
    basicInfo = deviceBasicInfo.toIOSDataRepository(),
    capabilitiesInfo = deviceCapabilitiesInfo.toIOSDataRepository(),
    internalDiagnosticTestsInfo = deviceInternalDiagnosticsInfo.toIOSDataRepository(),
    partsVerificationInfo = convertDeviceModel(devicePartsVerificationInfo),
    batteryStatusInfo = deviceBatteryStatusInfo.toIOSDataRepository(),
    accountLocksInfo = deviceAccountLocksInfo.toIOSDataRepository(),
    deviceStatusInfo = deviceStatusInfo.toIOSDataRepository(),
)
