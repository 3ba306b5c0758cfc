package com.ralrovio.tradeins.test

import androidx.compose.runtime.internal.StabilityInferred
import cafe.adriel.voyager.core.model.StateScreenModel
import com.ralrovio.checkin.repository.android.AndroidDataRepository
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.ExternalDiagnosticTestResult
import com.adcentral.client.model.device.DeviceTest
import kotlinx.coroutines.flow.update

/**
 * Holds the screen state for testing this device: diagnostic results, Wi-Fi settings and alert
 * visibility.
 */
@StabilityInferred(parameters = 0)
class TestThisDeviceScreenModel(
    internal val androidDataRepository: AndroidDataRepository,
    private val utilRepository: UtilRepository,
) : StateScreenModel<TestThisDeviceScreenModel.State>(State()) {

    /**
     * Mirrors live Android input events into the external diagnostic results and recounts the
     * passed tests after each batch.
     */
    internal suspend fun getEvents(
        capabilitiesInfo: DeviceCapabilitiesInfo.Android,
        dataRepository: DeviceTest.Android,
    ) {
        // Each emission for this device's UUID is merged into the state. The call suspends for as
        // long as the flow keeps emitting.
        androidDataRepository.watchInputEvents(dataRepository.uuid).collect { events ->
            // Android external diagnostics of the given state, or null when they are not Android ones
            fun State.androidExternalDiagnosticTests(): DeviceExternalDiagnosticsInfo.Android? =
                externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.Android

            // A result is only ever raised to PASS here. A later non-PASS event never clears an
            // earlier PASS.
            if (events.touchscreen == ExternalDiagnosticTestResult.PASS) {
                // The new diagnostics are copied from the current state value, not from the
                // lambda's state. If that value does not hold Android diagnostics, the field
                // becomes null.
                mutableState.update { state ->
                    state.copy(
                        externalDiagnosticTests = this@TestThisDeviceScreenModel.state.value.androidExternalDiagnosticTests()?.copy(
                            touchscreen = ExternalDiagnosticTestResult.PASS,
                        ),
                    )
                }
            }
            if (events.powerButton == ExternalDiagnosticTestResult.PASS) {
                mutableState.update { state ->
                    state.copy(
                        externalDiagnosticTests = this@TestThisDeviceScreenModel.state.value.androidExternalDiagnosticTests()?.copy(
                            powerButton = ExternalDiagnosticTestResult.PASS,
                        ),
                    )
                }
            }
            if (events.audioJack == ExternalDiagnosticTestResult.PASS) {
                mutableState.update { state ->
                    state.copy(
                        externalDiagnosticTests = this@TestThisDeviceScreenModel.state.value.androidExternalDiagnosticTests()?.copy(
                            audioJack = ExternalDiagnosticTestResult.PASS,
                        ),
                    )
                }
            }
            if (events.volumeUp == ExternalDiagnosticTestResult.PASS) {
                mutableState.update { state ->
                    state.copy(
                        externalDiagnosticTests = this@TestThisDeviceScreenModel.state.value.androidExternalDiagnosticTests()?.copy(
                            volumeUp = ExternalDiagnosticTestResult.PASS,
                        ),
                    )
                }
            }
            if (events.volumeDown == ExternalDiagnosticTestResult.PASS) {
                mutableState.update { state ->
                    state.copy(
                        externalDiagnosticTests = this@TestThisDeviceScreenModel.state.value.androidExternalDiagnosticTests()?.copy(
                            volumeDown = ExternalDiagnosticTestResult.PASS,
                        ),
                    )
                }
            }
            if (events.lateralButton == ExternalDiagnosticTestResult.PASS) {
                mutableState.update { state ->
                    state.copy(
                        externalDiagnosticTests = this@TestThisDeviceScreenModel.state.value.androidExternalDiagnosticTests()?.copy(
                            lateralButton = ExternalDiagnosticTestResult.PASS,
                        ),
                    )
                }
            }

            // Runs after all six updates, so the count includes any PASS set by this batch. It is
            // null when the diagnostics are missing or are not Android ones.
            val passedExternalTests = state.value.androidExternalDiagnosticTests()?.setCapabilities(capabilitiesInfo)?.testsPassed()

            mutableState.update { state ->
                state.copy(passedExternalTests = passedExternalTests)
            }
        }
    }

    private fun refreshWifiSettings() {
        val settings = utilRepository.getWifiSettings()
        // Both SSID and password must be non-blank. Otherwise the state is left as it was and no
        // Wi-Fi reset is flagged.
        if (!settings.ssid.isNullOrBlank() && !settings.password.isNullOrBlank()) {
            mutableState.update { state ->
                state.copy(
                    wifiSsid = settings.ssid ?: "",
                    wifiPassword = settings.password ?: "",
                    shouldResetWifi = true,
                )
            }
        }
    }

    private fun showInputWifiAlert() {
        mutableState.update { state ->
            state.copy(showInputWifiAlert = true)
        }
    }

    private fun hideInputWifiAlert() {
        mutableState.update { state ->
            state.copy(showInputWifiAlert = false)
        }
    }

    private fun showActivationAlert() {
        mutableState.update { state ->
            state.copy(showActivationAlert = true)
        }
    }

    private fun hideActivationAlert() {
        mutableState.update { state ->
            state.copy(showActivationAlert = false)
        }
    }

    private fun showInputCredentialsAlert() {
        mutableState.update { state ->
            state.copy(showInputCredentialsAlert = true)
        }
    }

}
