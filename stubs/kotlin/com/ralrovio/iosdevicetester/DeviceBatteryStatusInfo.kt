// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import kotlinx.serialization.Serializable

@Serializable
sealed class DeviceBatteryStatusInfo {
    /** batteryHealth is the remaining capacity in percent. */
    @Serializable
    data class IOS(val batteryHealth: Int? = null, val cycleCount: Int? = null) : DeviceBatteryStatusInfo()

    @Serializable
    data class Android(val health: AndroidBatteryHealth = AndroidBatteryHealth.BatteryHealthGood) : DeviceBatteryStatusInfo()
}
