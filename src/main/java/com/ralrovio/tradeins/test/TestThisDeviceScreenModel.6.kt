package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.device.test.toIOSDataRepository
import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.ExternalDiagnosticTestResult
import com.ralrovio.iosdevicetester.InternalDiagnosticTestResult
import com.ralrovio.iosdevicetester.IosDeviceTester
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Screen model for the test-this-device screen: it works out the iOS external
 * diagnostics from the internal results and the device capabilities, writes
 * them into the screen state, watches the device events, and runs the
 * pairing routine with its retries and delays.
 */
class TestThisDeviceScreenModel(
    private val deviceDataRepository: DeviceDataRepository
) : StateScreenModel<TestThisDeviceScreenModel.State>(State()) {

    private suspend fun getIosExternalDiagnosticTest(
        deviceTest: DeviceTest.IOS,
        internalDiagnosticTestsInfo: DeviceInternalDiagnosticsInfo.IOS,
        capabilitiesInfo: DeviceCapabilitiesInfo.IOS,
        initialDiagnosticTestsInfo: DeviceExternalDiagnosticsInfo.IOS? = null

        ) {

        // If no branch matches, the starting info is kept unchanged and the tooltip stays null,
        // which clears any earlier Face ID tooltip in the state.
        var externalDiagnosticTestsInfo = initialDiagnosticTestsInfo ?: DeviceExternalDiagnosticsInfo.IOS()
        var tooltipInfo: String? = null

        // Only the first matching branch runs, so the case where both IR parts fail must stay
        // above the two single-failure cases, which would also match it. A null capability counts
        // as absent because of the == true checks.
        when {
            (internalDiagnosticTestsInfo.frontIRCameraIC == InternalDiagnosticTestResult.DAMAGED)
                && capabilitiesInfo.hasFrontIRCamera == true
                    && (internalDiagnosticTestsInfo.frontIRProjectorIC == InternalDiagnosticTestResult.DAMAGED)
                        && capabilitiesInfo.hasFrontIRProjector == true -> {

                externalDiagnosticTestsInfo = externalDiagnosticTestsInfo.copy(wireless = ExternalDiagnosticTestResult.WARNING)

                tooltipInfo = """
                    |IR Camera and Front IR Projector are failing.
                    |Face ID might be presenting issues because
                    |of this.""".trimMargin()
            }

            (internalDiagnosticTestsInfo.frontIRCameraIC == InternalDiagnosticTestResult.DAMAGED)
                && capabilitiesInfo.hasFrontIRCamera == true -> {

                externalDiagnosticTestsInfo = externalDiagnosticTestsInfo.copy(wireless = ExternalDiagnosticTestResult.WARNING)

                tooltipInfo = """
                    |IR Camera test failed. The Face ID
                    |functionality might be presenting issues
                    |because of this.""".trimMargin()
            }

            (internalDiagnosticTestsInfo.frontIRProjectorIC == InternalDiagnosticTestResult.DAMAGED)
                && capabilitiesInfo.hasFrontIRProjector == true -> {

                externalDiagnosticTestsInfo = externalDiagnosticTestsInfo.copy(wireless = ExternalDiagnosticTestResult.WARNING)

                tooltipInfo = """
                    |Front IR Projector is failing. Face ID might
                    |be presenting issues because of this.
                    |""".trimMargin()

            }
        }

        val info = externalDiagnosticTestsInfo.setCapabilities(capabilitiesInfo)
        mutableState.update {
            it.copy(
                externalDiagnosticTest = info.copy(
                    total = externalDiagnosticTestsInfo.toPresentation(capabilitiesInfo).totalTest,
                    totalSuccess = externalDiagnosticTestsInfo.toPresentation(capabilitiesInfo).totalSucceededTests
                ),
                faceIDTooltip = tooltipInfo,
            )
        }
        // The noisy-log variant is used only on Windows, and a null answer from deviceHasNoisyLog
        // is treated as not noisy.
        val eventsWatcher = if (Environment.os == OS.WINDOWS && deviceDataRepository.deviceHasNoisyLog(deviceTest.deviceBasicInfo.toIOSDataRepository()) == true) {
            deviceDataRepository.watchEvents(
                deviceTest.deviceBasicInfo.udid ?: error("empty udid"),
                capabilitiesInfo,
                true,
                externalDiagnosticTestsInfo
            )

        } else {
            deviceDataRepository.watchEvents(
                deviceTest.deviceBasicInfo.udid ?: error("empty udid"),
                capabilitiesInfo,
                initialDiagnosticsInfo = externalDiagnosticTestsInfo
            )
        }

        // collect suspends until the events flow ends, so this function does not return while
        // events are still being watched.
        eventsWatcher.collect(
            ExternalDiagnosticCollector(
                capabilitiesInfo,
                this@TestThisDeviceScreenModel
            )
        )
    }

    // Keeps checking the pairing while the screen is open and re-pairs the device when it is not paired.
    private suspend fun getPairingStatus(udid: String) {
        // A blank udid returns at once, without changing the state and without starting the loop.
        if (udid.isBlank()) return

        // The loop checks isOpen again on every pass and stops once the screen is closed.
        while (state.value.isOpen) {
            val result = IosDeviceTester.validatePairDevice(udid)
            // A non-zero result means the device is not paired. While passcodeConfiguredChanged is
            // set, no re-pairing happens and unableToPair is cleared. Each re-pair pass waits
            // about 2 seconds, and a paired pass waits 1 second.
            if (result != 0 && !state.value.passcodeConfiguredChanged) {
                mutableState.update {
                    it.copy(
                        unableToPair = true
                    )
                }
                IosDeviceTester.unpairDevice(udid)
                IosDeviceTester.pairDevice(udid)
                delay(1000)
                IosDeviceTester.pairDevice(udid)
            } else if (state.value.passcodeConfiguredChanged) {
                mutableState.update {
                    it.copy(
                        unableToPair = false
                    )
                }
                delay(1000)
            }
            delay(1000)
        }
    }
}
