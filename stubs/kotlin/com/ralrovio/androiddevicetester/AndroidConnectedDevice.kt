// Stands in for the Android device tester library (ADB connection to phones and tablets).
package com.ralrovio.androiddevicetester

data class AndroidConnectedDevice(val deviceId: String)
