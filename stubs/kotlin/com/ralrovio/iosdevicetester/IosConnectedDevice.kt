// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

data class IosConnectedDevice(val deviceId: String)

/** The stand-in sees the devices on USB only. */
val IosConnectedDevice.connectionType: IosDeviceConnectionType get() = IosDeviceConnectionType.USB
val IosConnectedDevice.udid: String get() = deviceId
