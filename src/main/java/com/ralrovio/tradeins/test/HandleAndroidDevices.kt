/*
 * Runs the Android device tests inside coroutineScope, so this returns only after any coroutines
 * they launch have finished.
 */
package com.ralrovio.tradeins.test

import com.ralrovio.androiddevicetester.AndroidConnectedDevice
import kotlinx.coroutines.coroutineScope

internal suspend fun TestThisDeviceScreenModel.handleAndroidDevices(devices: List<AndroidConnectedDevice>) {
    coroutineScope {
        runAndroidDeviceTests(devices)
    }
}
