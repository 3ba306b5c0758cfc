package com.ralrovio.tradeins.test

import com.ralrovio.androiddevicetester.AndroidConnectedDevice

/**
 * Stateless; returns the same list instance it receives, not a copy.
 */
internal class AndroidDevicesPassThrough {
    // Passes the device list through unchanged; the second value is ignored.
    @Suppress("UNUSED_PARAMETER")
    suspend fun execute(
        deviceList: List<AndroidConnectedDevice>,
        ignored: Unit,
    ): List<AndroidConnectedDevice> = deviceList
}
