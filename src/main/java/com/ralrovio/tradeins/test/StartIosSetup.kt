package com.ralrovio.tradeins.test

import com.ralrovio.iosdevicetester.IosConnectedDevice

internal suspend fun TestThisDeviceScreenModel.startIosSetup(device: IosConnectedDevice) {
    // The setup updater is identified only by the device UDID.
    startSetupUpdater(device.udid)
}
