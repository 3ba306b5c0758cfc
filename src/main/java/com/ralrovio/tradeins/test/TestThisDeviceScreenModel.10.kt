package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.device.toAndroidDataRepository
import com.ralrovio.checkin.device.test.toIOSDataRepository
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.iosdevicetester.ActivationState
import com.ralrovio.iosdevicetester.DeviceBasicInfo
import com.ralrovio.iosdevicetester.DeviceStatusInfo
import com.ralrovio.iosdevicetester.IosDeviceSetupStatusInfo
import java.util.Timer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

class TestThisDeviceScreenModel(
    private val deviceDataRepository: DeviceDataRepository,
) : StateScreenModel<TestThisDeviceScreenModel.State>(State()) {

    private var activationTimer: Timer = Timer()

    private suspend fun hasAccountLocks(isCheckForContinue: Boolean = false): Boolean {
        when (val test = state.value.test) {
            is DeviceTest.IOS -> {
                updateIosAccountLocks(isCheckForContinue = isCheckForContinue)
                return test.deviceAccountLocksInfo.toIOSDataRepository().status == true
            }
            is DeviceTest.Android -> {
                updateAndroidAccountLocks()
                // The state is read again after the update.
                val androidTest = state.value.test as DeviceTest.Android
                // A null status counts as no lock.
                return androidTest.deviceAccountLocksInfo.toAndroidDataRepository().status == true
            }
            else -> return false
        }
    }

    fun onStopActivationTimer() {
        // A cancelled java.util.Timer cannot schedule new tasks, and cancelling again has no
        // further effect.
        activationTimer.cancel()
    }

    suspend fun onActivateWithCredentials(
        deviceBasicInfo: DeviceBasicInfo.IOS,
        email: String,
        password: String,
    ) {
        // A device without a udid cannot be activated, so nothing happens.
        deviceBasicInfo.udid?.also { udid ->
            activateDeviceWithCredentials(udid, deviceBasicInfo, email, password, state.value.skipSetupFirst)
        }
    }

    fun onHideInputWifiAlert() {
        hideInputWifiAlert()
    }

    fun onHideManualActivationAlert() {
        hideManualActivationAlert()
    }

    suspend fun onShowDeviceRejectedAlert() {
        if (hasMdm()) {
            showDeviceActivationResultAlert()
        } else {
            showDeviceRejectedAlert()
        }
    }

    fun onHideDeviceRejectedAlert() {
        activationTimer.cancel()
        hideDeviceRejectedAlert()
    }

    fun onHideDeviceActivationResultAlert() {
        hideDeviceActivationResultAlert()
    }

    suspend fun onCheckAccountLocksForContinue() {
        val hasMDM = hasMdm(true)
        // Both checks run before branching, so both refresh their data even when MDM is found. MDM
        // takes precedence over account locks.
        val hasAccountLocks = hasAccountLocks(true)

        if (hasMDM) {
            showDeviceActivationResultAlert()
        } else if (hasAccountLocks) {
            onShowDeviceLocksUpdater()
        } else {
            onContinue()
        }
    }

    // Polls the device every second until its setup is finished and it is activated.
    private suspend fun startSetupUpdater(udid: String) {
        while (true) {
            // This is the only exit. It is set below after a successful check, so the loop ends
            // one delay later.
            if (state.value.setupIsCompleted) {
                break
            }
            val setupInfo: IosDeviceSetupStatusInfo =
                deviceDataRepository.updateDeviceSetupStatusInfo(udid)
            // The cast throws if the repository returns a non-iOS status for this udid.
            val deviceStatus = deviceDataRepository.updateDeviceStatusInfo(udid) as DeviceStatusInfo.IOS
            // A null finishedAllSteps counts as not finished, so polling continues until both
            // conditions hold.
            if (setupInfo.finishedAllSteps == true && deviceStatus.activationState == ActivationState.ACTIVATED) {
                deviceDataRepository.removeProfile(udid)
                mutableState.update { it.copy(setupIsCompleted = true) }
                hideActivationAlert()
                hideManualActivationAlert()
                updateIosDeviceStatus()
                updateIosAccountLocks()
                showDeviceActivationResultAlert()
                activationTimer.cancel()
            }
            delay(1000)
        }
    }

}
