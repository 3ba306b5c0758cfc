package com.ralrovio.checkin.device

import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.model.android.AndroidTestInfo

/** The server's Android test as the tester's results. */
fun DeviceTest.Android.toDataRepository(): AndroidTestInfo = AndroidTestInfo(
    basicInfo = convertDeviceModel(deviceBasicInfo),
    capabilitiesInfo = deviceCapabilitiesInfo.toAndroidDataRepository(),
    internalDiagnosticTestsInfo = deviceInternalDiagnosticsInfo.toAndroidDataRepository(),
    batteryStatusInfo = deviceBatteryStatusInfo.toAndroidDataRepository(),
    accountLocksInfo = deviceAccountLocksInfo.toAndroidDataRepository(),
    deviceStatusInfo = deviceStatusInfo.toAndroidDataRepository(),
)
