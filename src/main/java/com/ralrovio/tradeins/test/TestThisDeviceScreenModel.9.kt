package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import com.ralrovio.checkin.model.WifiSettings
import com.ralrovio.checkin.repository.util.UtilRepository
import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.iosdevicetester.DeviceBasicInfo
import kotlinx.coroutines.flow.update

class TestThisDeviceScreenModel(
    private val utilRepository: UtilRepository
) : StateScreenModel<TestThisDeviceScreenModel.State>(State()) {

    private fun hideInputCredentialsAlert() {
        // Clearing the wrong-credentials flag also hides the activation alert. The credentials
        // alert itself is hidden in every case.
        if (state.value.wrongEmailOrPassword) {
            hideActivationAlert()
            mutableState.update {
                it.copy(wrongEmailOrPassword = false)
            }
        }
        mutableState.update { it.copy(isShowInputCredentialsAlert = false) }
    }

    private fun showManualActivationAlert() {
        mutableState.update {
            it.copy(isShowManualActivationAlert = true)
        }
    }

    private fun hideManualActivationAlert() {
        mutableState.update {
            it.copy(isShowManualActivationAlert = false)
        }
    }

    fun showDeviceRejectedAlert() {
        mutableState.update {
            it.copy(isShowDeviceRejectedAlert = true)
        }
    }

    private fun hideDeviceRejectedAlert() {
        mutableState.update {
            it.copy(isShowDeviceRejectedAlert = false)
        }
    }

    fun showDeviceActivationResultAlert() {
        mutableState.update {
            it.copy(isShowDeviceActivationResultAlert = true)
        }
    }

    private fun hideDeviceActivationResultAlert() {
        mutableState.update {
            it.copy(isShowDeviceActivationResultAlert = false)
        }
    }

    private fun saveWifiSettings(ssid: String, password: String) {
        val wifiSettings = WifiSettings(
            name = ssid,
            password = password
        )
        utilRepository.setWifiSettings(wifiSettings)
    }

    private fun setWifi(ssid: String, password: String, save: Boolean) {
        // When saving, the values go to the repository and the state is reloaded from it.
        // Otherwise they are kept only in state, and only if both are non-blank, so blank input
        // leaves the previous values.
        if (save) {
            saveWifiSettings(ssid, password)
            refreshWifiSettings()
        } else if (ssid.isNotBlank() && password.isNotBlank()) {
            mutableState.update {
                it.copy(
                    wifiSsid = ssid,
                    wifiPassword = password
                )
            }
        }
    }

    private fun setLinkedId(id: String) {
        mutableState.update { it.copy(linkedId = id) }
    }

    /**
     * The Wi-Fi alert is hidden before any activation starts.
     */
    suspend fun onSetWifi(deviceBasicInfo: DeviceBasicInfo.IOS, ssid: String, password: String, save: Boolean) {
        setWifi(ssid, password, save)
        hideInputWifiAlert()

        // When activation was waiting on Wi-Fi, it resumes here. Otherwise the Wi-Fi prompt is
        // marked as ignored. A null udid skips activation silently.
        if (state.value.activateAfterWifi) {
            deviceBasicInfo.udid?.let {
                activateDevice(it, deviceBasicInfo, state.value.skipSetupFirst, true)
            }
        } else {
            mutableState.update {
                it.copy(ignoreWifi = true)
            }
        }
    }

    suspend fun onContinueWithoutWifi(deviceBasicInfo: DeviceBasicInfo.IOS) {
        hideInputWifiAlert()

        if (state.value.activateAfterWifi) {
            deviceBasicInfo.udid?.let {
                activateDevice(it, deviceBasicInfo, state.value.skipSetupFirst, true)
            }
        } else {
            mutableState.update {
                it.copy(ignoreWifi = true)
            }
        }
    }

    fun onHideInputCredentialsAlert() {
        hideInputCredentialsAlert()
    }

    suspend fun onActivate(deviceBasicInfo: DeviceBasicInfo.IOS) {
        // An MDM lock blocks activation, and the result alert is shown instead.
        val isDeviceRejected = hasMdm()
        if (isDeviceRejected) {
            showDeviceActivationResultAlert()
        } else {
            deviceBasicInfo.udid?.let {
                activateDevice(it, deviceBasicInfo, state.value.skipSetupFirst)
            }
        }
    }

    private suspend fun hasMdm(isCheckForContinue: Boolean = false): Boolean {
        // The test read before refreshing the locks is the one inspected afterwards
        val isMdm = when (val test = state.value.test) {
            is DeviceTest.IOS -> {
                updateIosAccountLocks(isCheckForContinue = isCheckForContinue)
                test.deviceAccountLocksInfo.MDM
            }

            else -> false
        }
        // A null MDM flag counts as no MDM, and so does any test that is not an iOS test.
        return isMdm == true
    }
}
