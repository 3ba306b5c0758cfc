package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.iosdevicetester.DeviceBasicInfo
import com.ralrovio.iosdevicetester.IosDeviceActivationStatus
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

class TestThisDeviceScreenModel : StateScreenModel<TestThisDeviceScreenModel.State>(
    initialState = TestThisDeviceScreenModel.State()
) {

    private val deviceDataRepository: DeviceDataRepository = DeviceDataRepository()

    private suspend fun activateDevice(
        udid: String,
        deviceBasicInfo: DeviceBasicInfo.IOS,
        skipFirst: Boolean,
        ignoreWifiSettings: Boolean = false
    ) {
        // Without stored Wi-Fi settings the user is asked for them, and activation stops before
        // the timer starts unless ignoreWifiSettings is set.
        if (!state.value.wifiSettingsExist && !ignoreWifiSettings) {
            showInputWifiAlert()
            return
        }

        startActivationTimer()
        showActivationAlert()

        // Setup is skipped either here before activation, or only after a successful activation
        // below, so it runs at most once per call.
        if (skipFirst) {
            skipSetup(udid, deviceBasicInfo)
        }

        val activation = deviceDataRepository.activateDevice(udid)
        // A null activation falls into else and only hides the alert.
        when (activation?.result) {
            IosDeviceActivationStatus.ACTIVATED -> {
                if (!skipFirst) {
                    skipSetup(udid, deviceBasicInfo)
                }
                hideActivationAlert()
            }

            IosDeviceActivationStatus.ACTIVATION_LOCKED -> {
                hideActivationAlert()
                showInputCredentialsAlert()
                // activation is non-null here because its result matched.
                setLinkedId(activation.message)
            }

            else -> {
                hideActivationAlert()
            }
        }
    }

    private suspend fun activateDeviceWithCredentials(
        udid: String,
        deviceBasicInfo: DeviceBasicInfo.IOS,
        email: String,
        password: String,
        skipFirst: Boolean
    ) {
        if (skipFirst) {
            skipSetup(udid, deviceBasicInfo)
        }

        hideInputCredentialsAlert()
        showActivationAlert()

        val activation = deviceDataRepository.activateDeviceWithCredentials(
            udid = udid,
            email = email,
            password = password
        )
        when (activation?.result) {
            IosDeviceActivationStatus.ACTIVATED -> {
                if (!skipFirst) {
                    skipSetup(udid, deviceBasicInfo)
                }
                hideActivationAlert()
            }

            IosDeviceActivationStatus.ACTIVATION_LOCKED -> {
                hideActivationAlert()
                showInputCredentialsAlert()
                setLinkedId(activation.message)
            }

            else -> {
                mutableState.update {
                    it.copy(showSuccessActivate = true)
                }
                showInputCredentialsAlert()
            }
        }
    }

    private suspend fun skipSetup(udid: String, deviceBasicInfo: DeviceBasicInfo.IOS) {
        // A null answer counts as not required.
        val skipWifiRequired = deviceDataRepository.skipWifiRequired(deviceBasicInfo) == true
        deviceDataRepository.skipDeviceSetup(
            udid = udid,
            skipWifi = skipWifiRequired,
            wifiName = state.value.wifiSsid,
            wifiPassword = state.value.wifiPassword
        )

        val finished = awaitSkipFinish(udid)
        // If setup did not finish in time, the user is sent to manual activation.
        if (finished.not()) {
            hideActivationAlert()
            showManualActivationAlert()
        }
    }

    private suspend fun awaitSkipFinish(udid: String): Boolean {
        var setupInfo = deviceDataRepository.updateDeviceSetupStatusInfo(udid)

        // Polls for at most 80 seconds; at 5-second intervals that is about 16 status checks after
        // the first one. On timeout setupInfo keeps the last reading, so the result is false
        // unless that reading had finished.
        withTimeoutOrNull(1.toDuration(DurationUnit.MINUTES) + 20.toDuration(DurationUnit.SECONDS)) {
            while (setupInfo.finishedAllSteps != true) {
                delay(5000) // Check every 5 seconds
                setupInfo = deviceDataRepository.updateDeviceSetupStatusInfo(udid)
            }
        }

        return setupInfo.finishedAllSteps == true
    }

}
