// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import kotlinx.serialization.Serializable

@Serializable
enum class AndroidBatteryHealth { BatteryHealthGood, BatteryHealthCold, BatteryHealthOverheat, BatteryHealthDead }
