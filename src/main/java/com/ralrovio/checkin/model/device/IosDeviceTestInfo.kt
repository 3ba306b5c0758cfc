package com.ralrovio.checkin.model.device

import com.ralrovio.iosdevicetester.DeviceAccountLocksInfo
import com.ralrovio.iosdevicetester.DeviceBasicInfo
import com.ralrovio.iosdevicetester.DeviceBatteryStatusInfo
import com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DevicePartsVerificationInfo
import com.ralrovio.iosdevicetester.DeviceStatusInfo

/** What a test run on a connected iOS device found. */
data class IosDeviceTestInfo(
    val basicInfo: DeviceBasicInfo.IOS,
    val capabilitiesInfo: DeviceCapabilitiesInfo.IOS,
    val internalDiagnosticTestsInfo: DeviceInternalDiagnosticsInfo.IOS,
    val partsVerificationInfo: DevicePartsVerificationInfo,
    val batteryStatusInfo: DeviceBatteryStatusInfo.IOS,
    val accountLocksInfo: DeviceAccountLocksInfo.IOS,
    val deviceStatusInfo: DeviceStatusInfo.IOS,
)
