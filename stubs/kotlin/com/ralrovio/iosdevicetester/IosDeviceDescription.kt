// Stands in for the iOS device tester library: what the stand-in reads about the connected iPhone or iPad
// (ios.json in the devices folder, see IosDeviceTester).
package com.ralrovio.iosdevicetester

import kotlinx.serialization.Serializable

@Serializable
data class IosDeviceDescription(
    val basicInfo: DeviceBasicInfo.IOS,
    val capabilitiesInfo: DeviceCapabilitiesInfo.IOS = DeviceCapabilitiesInfo.IOS(),
    val internalDiagnosticTestsInfo: DeviceInternalDiagnosticsInfo.IOS = DeviceInternalDiagnosticsInfo.IOS(),
    val partsVerificationInfo: DevicePartsVerificationInfo = DevicePartsVerificationInfo(),
    val batteryStatusInfo: DeviceBatteryStatusInfo.IOS = DeviceBatteryStatusInfo.IOS(),
    val accountLocksInfo: DeviceAccountLocksInfo.IOS = DeviceAccountLocksInfo.IOS(),
    val deviceStatusInfo: DeviceStatusInfo.IOS = DeviceStatusInfo.IOS(),
    val setupStatusInfo: IosDeviceSetupStatusInfo = IosDeviceSetupStatusInfo(),
    /** The account an activation lock is linked to. */
    val linkedAccount: String = "",
    /** External diagnostics events, in the order the user triggers them on the device. */
    val events: List<DeviceExternalDiagnosticsInfo.IOS> = emptyList(),
    /** False for a device whose setup assistant cannot be skipped from the computer: it is finished by hand. */
    val setupSkippable: Boolean = true,
)
