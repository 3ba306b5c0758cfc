package com.ralrovio.tradeins.purchase

import com.ralrovio.androiddevicetester.AndroidDeviceTester
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun BuyBackPurchaseScreenModel.onAndroidFactoryReset(
  deviceUuid: String,
  osVersion: Int?,
) {
  // helperInstalled reports 0 when the helper is missing and 1 when it is installed
  if (AndroidDeviceTester.helperInstalled(deviceUuid) == 0) {
    AndroidDeviceTester.installHelper(deviceUuid)
    // Waits a second before the install status is checked again.
    delay(1000L)

    mutableState.update {
      val helperInstallationStatus = AndroidDeviceTester.helperInstalled(deviceUuid)
      it.copy(
        factoryResetProgress = 50,
        helperIsInstalled = helperInstallationStatus == 1,
      )
    }
  } else {
    mutableState.update {
      it.copy(
        helperIsInstalled = true,
      )
    }
  }

  // Falls back to fastboot when the helper is still not installed, and skips the remaining reset
  // steps.
  if (!state.value.helperIsInstalled) {
    factoryRestByFastboot()
    return
  }

  mutableState.update { it.copy(factoryResetProgress = 70, showDeviceConfirmationAlert = true) }
  delay(5000L)

  // The helper asks for a confirmation on the device; a wipe that it accepts completes the reset.
  val wipeOk = AndroidDeviceTester.startHelper(deviceUuid, osVersion) == 0
  mutableState.update { it.copy(showDeviceConfirmationAlert = false, agentWipeOk = wipeOk, factoryResetCompleted = wipeOk) }

  waitForFactoryResetCompleted()
}
