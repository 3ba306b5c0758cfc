/*
 * Returns the given iOS device list unchanged, with no filtering.
 */
package com.ralrovio.tradeins.test

import com.ralrovio.iosdevicetester.IosConnectedDevice

internal fun passThroughIosDevices(devices: List<IosConnectedDevice>): List<IosConnectedDevice> {
    return devices
}
