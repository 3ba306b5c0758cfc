/*
 * Runs a device trade-in test screen. It keeps the UI state in a StateScreenModel and exposes
 * handlers that the screen calls. onContinue checks that the test, grade and manual-test data
 * required for the device type are present, then stops running jobs, launches the test, report and
 * submit jobs, and locks further submissions. onRunNewTest stops jobs, resets the per-device state
 * fields and sets lockReviewOffer back to false so the next device can be tested. One-off events
 * go out through eventsMutableFlow, and runNewTestFlow signals each new-test request.
 */
package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TestThisDeviceScreenModel(
    initialState: State
) : StateScreenModel<TestThisDeviceScreenModel.State>(initialState) {

    /**
     * Values that the state's dialogToShow can select; null means no dialog is shown.
     */
    enum class Dialog {
        DeviceDisconnectedWhenReading,
        DeviceNotSupported,
        DeviceMismatch,
        Cancel,
        Credits,
        AdCoinsSucceedSubmit,
        NotEnoughAdCoins,
        AccountLocksUpdater,
        ImeiCheckerIssue
    }

    /**
     * A MutableSharedFlow created with no replay, so an event emitted while nothing is collecting
     * is lost, and a late subscriber never receives earlier events.
     */
    internal val eventsMutableFlow = MutableSharedFlow<Events>()

    /**
     * Emits Unit once per onRunNewTest call, after the state has been reset; with no replay, only
     * collectors already active receive it.
     */
    private val runNewTestFlow = MutableSharedFlow<Unit>()

    /**
     * Toggles a menu: selecting the menu that is already open closes it (null), and selecting any
     * other menu switches to that one.
     */
    fun onClickMenu(selection: MenuSelection) {
        mutableState.update {
            it.copy(
                openedMenu = if (it.openedMenu == selection) null else selection
            )
        }
    }

    fun onContinue() {
        // Blocks a second submission. Once a submission starts, lockReviewOffer is set to true
        // below, and only onRunNewTest clears it for the next device.
        if (state.value.lockReviewOffer) return
        // Snapshot taken once, so every check, the cosmetic mapping and the launched jobs all see
        // the same state, even after mutableState is updated below. It shadows the state property.
        val state = state.value

        when (state.deviceType) {
            DeviceTypes.SMARTPHONE -> {
                // Smartphones need external diagnostics, a test and a grade; if any is missing,
                // the method returns with no feedback.
                if (state.externalDiagnosticTests == null) return
                if (state.test == null) return
                if (state.grade == null) return
            }

            DeviceTypes.TABLET -> {
                // The number of tablet manual tests required depends on the grading mode: 7 in CMR
                // or ECO mode, 5 in STANDARD. For example, 6 results in STANDARD mode block the
                // submission.
                when (state.organization.tradeinGradingMode) {
                    TradeinGradingModes.CMR_MODE,
                    TradeinGradingModes.ECO_MODE -> {
                        if (state.tradeinTabletManualTests.size != 7) return
                    }

                    TradeinGradingModes.STANDARD -> if (state.tradeinTabletManualTests.size != 5) return
                }
                if (state.test == null) return
                if (state.grade == null) return
            }

            else -> {}
        }

        // The IMEI comes only from an IOS or Android test; any other test value gives null.
        val imeiValue = when (val test = state.test) {
            is DeviceTest.IOS -> test.deviceBasicInfo.imei
            is DeviceTest.Android -> test.deviceBasicInfo.imei
            else -> null
        }

        // Smartphones are identified by IMEI, other devices by serial number
        val identifierValue = if (state.deviceType == DeviceTypes.SMARTPHONE) {
            // A smartphone without an IMEI cannot be submitted.
            if (imeiValue == null) return
            imeiValue
        } else {
            // Other device types use the serial number. The trailing ?: return covers this branch,
            // so a null serial number aborts the submission.
            when (val test = state.test) {
                is DeviceTest.IOS -> test.deviceBasicInfo.serialNumber
                is DeviceTest.Android -> test.deviceBasicInfo.serialNumber
                else -> null
            }
        } ?: return

        // Runs before the three jobs below are launched.
        stopJobs()

        // GlobalScope is not cancelled with screenModelScope, so this job can outlive the screen
        // model. The report and submit jobs are tied to the model's scope.
        GlobalScope.launch { continueTestJob(state, this@TestThisDeviceScreenModel) }
        screenModelScope.launchDefault { continueReportJob(this@TestThisDeviceScreenModel) }

        // This sets the flag that the guard at the top of onContinue reads, so repeated taps
        // return early until onRunNewTest clears it.
        mutableState.update { it.copy(lockReviewOffer = true, canEarnCredit = true) }
        // Each of the four cosmetic results is picked by grading mode: CMR and STANDARD read the
        // standard damage levels, while ECO reads the eco levels. A level that was never set stays
        // null.
        val testCosmetics = IosDeviceCosmeticTestsInfo(
            when (state.organization.tradeinGradingMode) {
                TradeinGradingModes.CMR_MODE,
                TradeinGradingModes.STANDARD -> state.screenDamageLevel?.toIosCosmeticTestResult()
                TradeinGradingModes.ECO_MODE -> state.screenEcoDamageLevel?.toIosCosmeticTestResult()
            },
            when (state.organization.tradeinGradingMode) {
                TradeinGradingModes.CMR_MODE,
                TradeinGradingModes.STANDARD -> state.frameDamageLevel?.toIosCosmeticTestResult()
                TradeinGradingModes.ECO_MODE -> state.frameEcoDamageLevel?.toIosCosmeticTestResult()
            },
            when (state.organization.tradeinGradingMode) {
                TradeinGradingModes.CMR_MODE,
                TradeinGradingModes.STANDARD -> state.cameraDamageLevel?.toIosCosmeticTestResult()
                TradeinGradingModes.ECO_MODE -> state.cameraEcoDamageLevel?.toIosCosmeticTestResult()
            },
            when (state.organization.tradeinGradingMode) {
                TradeinGradingModes.CMR_MODE,
                TradeinGradingModes.STANDARD -> state.backScreenDamageLevel?.toIosCosmeticTestResult()
                TradeinGradingModes.ECO_MODE -> state.backScreenEcoDamageLevel?.toIosCosmeticTestResult()
            }
        )
        // Receives the snapshot rather than the live state. imeiValue can still be null here for a
        // non-smartphone, but identifierValue is always non-null.
        screenModelScope.launchDefault {
            continueSubmitJob(
                this@TestThisDeviceScreenModel,
                state,
                imeiValue,
                identifierValue,
                testCosmetics
            )
        }
    }

    /**
     * A missing carrier lock status is sent as "-".
     */
    fun onReviewOffer() {
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(
                Events.OnReviewOffer(
                    state.value.carrierLockStatusFromApi ?: "-",
                    state.value.suggestedPrice
                )
            )
        }
    }

    /**
     * Starts the lock update in the background and opens the dialog right away, without waiting
     * for the update to finish.
     */
    fun onShowDeviceLocksUpdater() {
        screenModelScope.launchDefault { onUpdateDeviceLocks() }
        mutableState.update { it.copy(dialogToShow = Dialog.AccountLocksUpdater) }
    }

    /**
     * Clears whichever dialog is set, not just the lock updater.
     */
    fun onHideDeviceLocksUpdater() {
        mutableState.update { it.copy(dialogToShow = null) }
    }

    fun onRunNewTest() {
        // Stops jobs before the state is cleared.
        stopJobs()
        // Returns the per-device fields to their starting values: progress goes back to 0,
        // currentStep to 1, and lists to empty. Setting lockReviewOffer to false re-enables
        // onContinue.
        mutableState.update {
            it.copy(
                errorMessage = null,
                errorLocks = null,
                errorTitle = null,
                errorIcon = null,
                errorBtnTitle = null,
                grade = null,
                externalGrade = null,
                screenDamageLevel = null,
                screenEcoDamageLevel = null,
                backScreenDamageLevel = null,
                backScreenEcoDamageLevel = null,
                frameDamageLevel = null,
                frameEcoDamageLevel = null,
                cameraDamageLevel = null,
                cameraEcoDamageLevel = null,
                test = null,
                externalDiagnosticTests = null,
                loadingBlockingStatePercentage = 0f,
                testProgress = 0f,
                uploadProgress = 0f,
                gradeUploadObject = null,
                cosmeticTestResult = null,
                isGradingAvailable = false,
                imeiCheckResult = null,
                iosOtherReasons = emptyList(),
                imeiCheckerInfo = null,
                isReportGenerated = false,
                tempTradeinId = null,
                currentStep = 1,
                checkListExpanded = emptyList(),
                manualTestResult = null,
                statusColor = 0xFF434343,
                showInfoAboutDeviceTestToggle = true,
                deviceBasicInfo = null,
                imeiIosV2 = null,
                showLCDCheckPrompt = false,
                showBatteryCheckApplePrompt = false,
                showBatteryCheckAndroidPrompt = false,
                showHeadphoneDemonstration = false,
                displayName = null,
                displayTitle = null,
                animation = null,
                lockedLockName = null,
                lockedLostReason = null,
                bluetoothAddress = null,
                camera2Facing = null,
                suggestedPriceString = null,
                externalDeviceDiagnosticReportStatus = null,
                unlockedDialog = false,
                testing5GConnection = false,
                reviewSiteButtonLoading = false,
                goodCosmeticsTest = false,
                badCosmeticsTest = false,
                iosOtherPartsOk = true,
                isIMEIReadFromScan = false,
                testStatus = "",
                serialNumber = "",
                isSubmittingAdd = false,
                canUploadGradingResult = false,
                androidExternalTestStatus = "",
                imeiCameraPanelShowing = false,
                eligibleTradeInPrice = false,
                isAmazonPriceOverridden = false,
                tradeinTabletManualTests = emptyList(),
                showTabletDiagnosticsTestListDialog = false,
                lockReviewOffer = false
            )
        }
        // The state update above completes before this emit is launched, so a collector reading
        // state.value sees the reset fields.
        screenModelScope.launchDefault { runNewTestFlow.emit(Unit) }
    }

    /**
     * onContinue reads this level only in CMR or STANDARD mode.
     */
    fun setScreenDamageLevel(level: DamageLevel) {
        mutableState.update { it.copy(screenDamageLevel = level) }
    }

    /**
     * onContinue reads this level only in ECO mode.
     */
    fun setScreenEcoDamageLevel(level: EcoDamageLevel) {
        mutableState.update { it.copy(screenEcoDamageLevel = level) }
    }

}
