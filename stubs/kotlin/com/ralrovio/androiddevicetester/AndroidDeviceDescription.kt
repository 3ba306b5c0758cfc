// Stands in for the Android device tester library: what the stand-in reads about the connected phone or
// tablet (android.json in the devices folder, see AndroidDeviceTester).
package com.ralrovio.androiddevicetester

import com.ralrovio.iosdevicetester.DeviceAccountLocksInfo
import com.ralrovio.iosdevicetester.DeviceBasicInfo
import com.ralrovio.iosdevicetester.DeviceBatteryStatusInfo
import com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceStatusInfo
import kotlinx.serialization.Serializable

@Serializable
data class AndroidDeviceDescription(
    val basicInfo: DeviceBasicInfo.Android,
    val capabilitiesInfo: DeviceCapabilitiesInfo.Android = DeviceCapabilitiesInfo.Android(),
    val internalDiagnosticTestsInfo: DeviceInternalDiagnosticsInfo.Android = DeviceInternalDiagnosticsInfo.Android(),
    val batteryStatusInfo: DeviceBatteryStatusInfo.Android = DeviceBatteryStatusInfo.Android(),
    val accountLocksInfo: DeviceAccountLocksInfo.Android = DeviceAccountLocksInfo.Android(),
    val deviceStatusInfo: DeviceStatusInfo.Android = DeviceStatusInfo.Android(),
    /** Diagnostics the test app writes to logcat, in order. */
    val logcatEvents: List<DeviceExternalDiagnosticsInfo.Android> = emptyList(),
    /** Key presses and touches the user makes on the device, in order. */
    val inputEvents: List<DeviceExternalDiagnosticsInfo.Android> = emptyList(),
)
