/*
 * Starts the setup updater for an iOS device, keyed by its UDID.
 */
package com.ralrovio.tradeins.test

import com.ralrovio.iosdevicetester.IosConnectedDevice
import com.ralrovio.iosdevicetester.udid

internal suspend fun TestThisDeviceScreenModel.startIosSetup(device: IosConnectedDevice) {
    startSetupUpdater(device.udid)
}
