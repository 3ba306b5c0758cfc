package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.repository.android.AndroidDataRepository
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.ExternalDiagnosticTestResult
import kotlinx.coroutines.flow.update

/**
 * Screen model that gathers an Android device's external diagnostic results into its state.
 */
class TestThisDeviceScreenModel(
    private val androidDataRepository: AndroidDataRepository,
    initialState: State,
) : StateScreenModel<TestThisDeviceScreenModel.State>(initialState) {

    // Watches the device's logcat events and marks each Android check that reports PASS in the state.
    suspend fun getAndroidExternalDiagnosticTest(dataRepository: DeviceTest.Android, capabilitiesInfo: com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo.Android, initialDiagnosticsInfo: DeviceExternalDiagnosticsInfo.Android? = null) {
        // With no initial info, checks start from a default Android info.
        val externalDiagnosticTestsInfo = initialDiagnosticsInfo ?: DeviceExternalDiagnosticsInfo.Android()
        val externalDiagnosticTest = externalDiagnosticTestsInfo.setCapabilities(capabilitiesInfo)

        mutableState.update {
            it.copy(externalDiagnosticTests = externalDiagnosticTest)
        }

        // collect suspends until the logcat flow ends, so this call does not return while events
        // keep coming.
        androidDataRepository.watchLogcatEvents(dataRepository.uuid).collect { results ->
            fun State.androidExternalDiagnosticTests(): DeviceExternalDiagnosticsInfo.Android? =
                externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.Android

            // Only a PASS result is written, so a later non-PASS event never clears a check that
            // has already passed. If the stored tests are not the Android type, the cast yields
            // null and this sets them to null.
            if (results.powerButton == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        powerButton = ExternalDiagnosticTestResult.PASS
                    )
                )
            }
            if (results.fingerprint == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        fingerprint = ExternalDiagnosticTestResult.PASS
                    )
                )
            }
            if (results.proximity == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        proximity = ExternalDiagnosticTestResult.PASS
                    )
                )
            }
            // An audio jack PASS is ignored unless useAudioJackForAndroid is set in the state.
            if (state.value.useAudioJackForAndroid && results.audioJack == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        audioJack = ExternalDiagnosticTestResult.PASS
                    )
                )
            }
            if (results.volumeUp == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        volumeUp = ExternalDiagnosticTestResult.PASS
                    )
                )
            }
            if (results.volumeDown == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        volumeDown = ExternalDiagnosticTestResult.PASS
                    )
                )
            }
            // A GPS PASS is ignored unless useGpsForAndroid is set in the state.
            if (state.value.useGpsForAndroid && results.gps == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        gps = ExternalDiagnosticTestResult.PASS
                    )
                )
            }

            // Capabilities are reapplied to the merged results on every event before the summary
            // is recomputed. A null result leaves externalDiagnostics null.
            val externalDiagnosticTest = state.value.androidExternalDiagnosticTests()
                ?.setCapabilities(capabilitiesInfo)
            val testsPassed = externalDiagnosticTest?.let { testsPassed(it) }
            mutableState.update {
                it.copy(externalDiagnostics = testsPassed)
            }
        }
    }
}
