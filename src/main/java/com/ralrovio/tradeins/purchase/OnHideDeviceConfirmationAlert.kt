/*
 * Stops the running helper on the device identified by deviceUuid, then uninstalls it.
 */
package com.ralrovio.tradeins.purchase

import com.ralrovio.androiddevicetester.AndroidDeviceTester

internal suspend fun onHideDeviceConfirmationAlertJob(deviceUuid: String) = run {
  AndroidDeviceTester.stopHelper(deviceUuid)
  AndroidDeviceTester.uninstallHelper(deviceUuid)
}
