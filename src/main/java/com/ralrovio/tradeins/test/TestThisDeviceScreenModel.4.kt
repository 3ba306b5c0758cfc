package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.androiddevicetester.AndroidDeviceTester
import com.ralrovio.checkin.device.toGraphModel
import com.ralrovio.checkin.repository.android.AndroidDataRepository
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.iosdevicetester.AndroidBatteryHealth
import com.ralrovio.iosdevicetester.InternalDiagnosticTestResult
import com.ralrovio.iosdevicetester.IosDeviceTester
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update

@OptIn(ExperimentalCoroutinesApi::class)
class TestThisDeviceScreenModel(
    private val androidDataRepository: AndroidDataRepository
) : StateScreenModel<TestThisDeviceScreenModel.State>(State()) {
    /**
     * This shared flow has no replay or buffer, so emit waits for active collectors and an event
     * sent while nobody collects is dropped.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    /**
     * Each Unit sent here pairs again with the latest device list in both readers, which repeats
     * the test for every connected device.
     */
    private val runNewTestFlow = MutableSharedFlow<Unit>()

    fun setBackScreenDamageLevel(level: DamageLevel) {
        mutableState.update { it.copy(backScreenDamageLevel = level) }
    }

    fun setBackScreenEcoDamageLevel(level: EcoDamageLevel) {
        mutableState.update { it.copy(backScreenEcoDamageLevel = level) }
    }

    fun setFrameDamageLevel(level: DamageLevel) {
        mutableState.update { it.copy(frameDamageLevel = level) }
    }

    fun setFrameEcoDamageLevel(level: EcoDamageLevel) {
        mutableState.update { it.copy(frameEcoDamageLevel = level) }
    }

    fun setCameraDamageLevel(level: DamageLevel) {
        mutableState.update { it.copy(backCameraDamageLevel = level) }
    }

    fun setCameraEcoDamageLevel(level: EcoDamageLevel) {
        mutableState.update { it.copy(backCameraEcoDamageLevel = level) }
    }

    fun onEditCustomer() {
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(
                Events.OnEditCustomer(state.value.customer.id)
            )
        }
    }

    fun onClickPopupSection(selection: PopupSections?) {
        mutableState.update {
            // Choosing the section already open, or passing null, closes the popup, so the same
            // call works as a toggle.
            if (it.openedPopupSection != selection && selection != null) it.copy(openedPopupSection = selection)
            else it.copy(openedPopupSection = null)
        }
    }

    private fun readAndroidDevice() {
        screenModelScope.launchDefault {
            AndroidDeviceTester.connectedDevices.combine(
                runNewTestFlow.onStart { emit(Unit) },
                ::Pair
            )
                .mapLatest { (connectedDevices, forceUpdate) ->

                    connectedDevices.forEach { device ->
                        mutableState.update {
                            it.copy(
                                isAndroidTestRunning = true,
                                isAndroidBuyBackCapability = false,
                                testRuns = if (forceUpdate) it.testRuns + 1 else it.testRuns
                            )
                        }

                        handleTestDeviceFlows(
                            deviceId = device.deviceId,
                            testRuns = state.value.testRuns,
                            androidTestRunner = { deviceId ->
                                getAndroidTest(deviceId)
                            },
                            androidTestAsyncUpdate = { _, testResult ->
                                mutableState.update {
                                    it.copy(
                                        deviceTestResult = testResult,
                                        isAndroidTestRunning = false,
                                        isAndroidBuyBackCapability = true
                                    )
                                }
                            },
                            iOSTestAsyncUpgrade = {
                                null
                            }
                        )
                    }

                }.collect()
        }
    }

    private fun readIosDevice() {
        screenModelScope.launchDefault {
            IosDeviceTester.connectedDevices.combine(
                runNewTestFlow.onStart { emit(Unit) },
                ::Pair
            )
                .mapLatest { (connectedDevices, forceUpdate) ->

                    connectedDevices.forEach { device ->
                        mutableState.update {
                            it.copy(
                                isAndroidTestRunning = false,
                                isAndroidBuyBackCapability = false,
                                testRuns = if (forceUpdate) it.testRuns + 1 else it.testRuns
                            )
                        }

                        handleTestDeviceFlows(
                            deviceId = device.deviceId,
                            testRuns = state.value.testRuns,
                            iOSTestAsyncUpgrade = { _, testResult ->
                                mutableState.update {
                                    it.copy(
                                        uiDeviceTestResult = testResult,
                                        isAndroidTestRunning = false,
                                        isAndroidBuyBackCapability = false
                                    )
                                }
                                null
                            }

                        )

                    }

                }.collect()
        }
    }

    private suspend fun getAndroidTest(
        uuid: String
    ): DeviceTest.Android {

        // The filtered copy below only feeds the pass check. The returned DeviceTest still carries
        // the unfiltered diagnostics, so a DAMAGED Wi-Fi IC is still reported there.
        val basicAndroidTest = androidDataRepository.runTest(uuid)

        // A damaged Wi-Fi IC does not fail the internal tests
        val internalDiagnosticTestsInfo = if (
            basicAndroidTest.internalDiagnosticTestsInfo.wifiIC == InternalDiagnosticTestResult.DAMAGED
        ) basicAndroidTest.internalDiagnosticTestsInfo
            .copy(wifiIC = InternalDiagnosticTestResult.COMING_SOON)
        else basicAndroidTest.internalDiagnosticTestsInfo

        val capabilitiesInfo = basicAndroidTest.capabilitiesInfo

        // A Wi-Fi IC result of DAMAGED is counted here as COMING_SOON, so it alone cannot set
        // internalTestsPassed to false.
        val internalTestPassResult =
            internalDiagnosticTestsInfo.toPresentation(capabilitiesInfo).testsPassed()

        mutableState.update {
            it.copy(
                internalTestsPassed = internalTestPassResult,
                batteryLevel = when (basicAndroidTest.batteryStatusInfo.health) {
                    AndroidBatteryHealth.BatteryHealthGood -> 100
                    AndroidBatteryHealth.BatteryHealthCold -> 70
                    else -> 50
                }
            )
        }

        return DeviceTest.Android(
            deviceTestId = uuid,
            featureType = CheckinFeatureTypes.BUYBACK,
            basicInfo = basicAndroidTest.basicInfo.toGraphModel(),
            deviceStatusInfo = basicAndroidTest.deviceStatusInfo.toGraphModel(),
            batteryStatusInfo = basicAndroidTest.batteryStatusInfo.toGraphModel(),
            accountLocksInfo = basicAndroidTest.accountLocksInfo.toGraphModel(),
            deviceInternalDiagnosticsInfo = basicAndroidTest.internalDiagnosticTestsInfo.toGraphModel(),
            capabilitiesInfo = capabilitiesInfo.toGraphModel()
        )
    }

}
