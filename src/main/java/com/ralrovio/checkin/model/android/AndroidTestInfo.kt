package com.ralrovio.checkin.model.android

import com.ralrovio.iosdevicetester.DeviceAccountLocksInfo
import com.ralrovio.iosdevicetester.DeviceBasicInfo
import com.ralrovio.iosdevicetester.DeviceBatteryStatusInfo
import com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceStatusInfo

/** What a test run on a connected Android device found. */
data class AndroidTestInfo(
    val basicInfo: DeviceBasicInfo.Android,
    val capabilitiesInfo: DeviceCapabilitiesInfo.Android,
    val internalDiagnosticTestsInfo: DeviceInternalDiagnosticsInfo.Android,
    val batteryStatusInfo: DeviceBatteryStatusInfo.Android,
    val accountLocksInfo: DeviceAccountLocksInfo.Android,
    val deviceStatusInfo: DeviceStatusInfo.Android,
)
