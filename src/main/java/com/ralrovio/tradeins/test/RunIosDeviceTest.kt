/*
 * Reads one connected iOS device for the trade-in test screen, checks it against the expected
 * device, and records the result locally and on the server. Control runs straight down: guards on
 * the screen and connection, the device read, the IMEI and support checks, the state update,
 * building and uploading a DeviceTest.IOS, GSM or tablet IMEI handling, setup status, and finally
 * background jobs. Each step reads and writes the model's single state flow through mutableState.
 * Every early return leaves wasReadingDevice unchanged, because it is set only near the end.
 */
package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.localization.MR
import com.ralrovio.checkin.device.test.toIOSDataRepository
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.device.IosDeviceSummary
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.iosdevicetester.ActivationState
import com.ralrovio.iosdevicetester.IosConnectedDevice
import com.ralrovio.iosdevicetester.IosDeviceConnectionType
import com.ralrovio.iosdevicetester.connectionType
import com.ralrovio.iosdevicetester.udid
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.Dialog
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.Events
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

internal suspend fun TestThisDeviceScreenModel.runIosDeviceTest(
    scope: CoroutineScope,
    devices: List<IosConnectedDevice>,
) {
    // A closed screen ends the run before any state changes.
    if (!state.value.isOpen) return

    val hasUsbDevice = devices.any { it.connectionType == IosDeviceConnectionType.USB }
    // The disconnect dialog needs both an earlier completed read and no USB device in the list, so
    // a list with only Wi-Fi devices counts as disconnected. Before the first read, the run goes
    // on.
    if (state.value.wasReadingDevice && !hasUsbDevice) {
        mutableState.update {
            it.copy(
                backEnabled = false,
                modal = Dialog.DeviceDisconnectedWhenReading,
            )
        }
        return
    }

    // Throws CancellationException if the scope was cancelled, so a cancelled run stops before
    // reading the device.
    scope.ensureActive()

    // An empty list returns with state untouched. Only the first device is read, even when several
    // are connected.
    val connectedDevice = devices.firstOrNull() ?: return
    // This single instant is stored as lastTest and later sent as deviceReadDateTime, so both
    // record the same time.
    val testDateTime = Clock.System.now()

    mutableState.update {
        it.copy(
            backEnabled = true,
            lastTest = testDateTime,
            modal = if (it.modal == Dialog.DeviceDisconnectedWhenReading) {
                null
            } else {
                it.modal
            },
            isTestSent = false,
        )
    }

    // notifyLongTest runs alongside the read and is cancelled once getIosTest returns.
    val longTestJob = scope.launch { notifyLongTest() }
    val deviceTest = getIosTest(udid = connectedDevice.udid)
    longTestJob.cancel()

    // The carrier lock status stored in state from the API replaces the one read from the device.
    // This copy is the one checked, stored and uploaded from here on.
    val basicInfoWithCarrierLock = deviceTest.deviceBasicInfo.copy(
        carrierLockStatus = state.value.carrierLockStatusFromApi,
    )
    val deviceTestWithApiCarrierLock = deviceTest.copy(
        deviceBasicInfo = basicInfoWithCarrierLock,
    )
    // A null or empty lockedImei skips the check. Otherwise it must equal the read serialNumber
    // exactly, or the mismatch dialog is shown.
    val imeiMatches = if (!state.value.lockedImei.isNullOrEmpty()) {
        state.value.lockedImei == deviceTestWithApiCarrierLock.deviceBasicInfo.serialNumber
    } else {
        true
    }
    if (!imeiMatches) {
        mutableState.update {
            it.copy(
                backEnabled = false,
                modal = Dialog.DeviceMismatch,
            )
        }
        return
    }

    val isUnsupported = deviceDataRepository.isUnsupportedDevice(
        deviceBasicInfo = deviceTestWithApiCarrierLock.deviceBasicInfo.toIOSDataRepository(),
    ) == true
    if (isUnsupported) {
        mutableState.update {
            it.copy(
                backEnabled = false,
                modal = Dialog.DeviceNotSupported,
            )
        }
        return
    }

    mutableState.update { it.copy(modal = null) }

    // Tablets open DeviceDiagnostics. Smartphones and every other type open ExternalDiagnostics.
    val selectedTestType = when (state.value.deviceType) {
        DeviceTypes.SMARTPHONE -> MenuSelection.ExternalDiagnostics
        DeviceTypes.TABLET -> MenuSelection.DeviceDiagnostics
        else -> MenuSelection.ExternalDiagnostics
    }

    mutableState.update {
        it.copy(
            isDeviceRead = true,
            openedMenu = selectedTestType,
            backEnabled = true,
            test = deviceTestWithApiCarrierLock,
            imei = deviceTestWithApiCarrierLock.deviceBasicInfo.serialNumber,
        )
    }

    // Capabilities go into both problem lookups. The summary only feeds the errors count below.
    val deviceSummary = IosDeviceSummary(
        hardwareProblems = deviceDataRepository.getDeviceInternalHardwareProblems(
            internalStatus = deviceTestWithApiCarrierLock
                .deviceInternalDiagnosticsInfo
                .toIOSDataRepository(),
            capabilities = deviceTestWithApiCarrierLock
                .deviceCapabilitiesInfo
                .toIOSDataRepository(),
        ),
        batteryHardwareProblems = deviceDataRepository.getBatteryHardwareProblems(
            batteryStatusInfo = deviceTestWithApiCarrierLock
                .deviceBatteryStatusInfo
                .toIOSDataRepository(),
            capabilities = deviceTestWithApiCarrierLock
                .deviceCapabilitiesInfo
                .toIOSDataRepository(),
        ),
    )

    // The name lookup runs in the background only when the model name is null or blank, and it is
    // not awaited.
    if (deviceTestWithApiCarrierLock.deviceBasicInfo.modelName.isNullOrBlank()) {
        launchDefault(scope) { lookUpModelName() }
    }

    // A null buyback gives buyBackId 0 in the create call.
    val buyBackModel = tradeInsRepository.getBuyBack(state.value.buybackUuid)
    // With no earlier test, id is 0. The uuid takes the first 8 characters of a random UUID, the
    // hex block before the first hyphen, so the filter keeps all 8 characters.
    val tradeInTest = DeviceTest.IOS(
        id = state.value.deviceTestId ?: 0,
        storeId = state.value.store.id,
        uuid = UUID.randomUUID().toString().take(8).filter { it.isLetterOrDigit() },
        deviceType = state.value.deviceType,
        errors = deviceDataRepository.getDeviceIssues(deviceTest = deviceSummary).size,
        emptyKeys = deviceTest.totalEmptyKeys,
        deviceBasicInfo = deviceTestWithApiCarrierLock.deviceBasicInfo,
        deviceStatusInfo = deviceTestWithApiCarrierLock.deviceStatusInfo,
        deviceBatteryStatusInfo = deviceTestWithApiCarrierLock.deviceBatteryStatusInfo,
        deviceAccountLocksInfo = deviceTestWithApiCarrierLock.deviceAccountLocksInfo,
        deviceInternalDiagnosticsInfo = deviceTestWithApiCarrierLock.deviceInternalDiagnosticsInfo,
        deviceCapabilitiesInfo = deviceTestWithApiCarrierLock.deviceCapabilitiesInfo,
        devicePartsVerificationInfo = deviceTestWithApiCarrierLock.devicePartsVerificationInfo,
        deviceOptionsInfo = deviceTestWithApiCarrierLock.deviceOptionsInfo,
    )

    // A null testId shows the error notification, leaves deviceTestId unchanged and uploads
    // nothing.
    val testId = tradeInsRepository.createTradeInTest(
        storeId = state.value.store.id,
        buyBackId = buyBackModel?.id ?: 0,
        deviceTest = tradeInTest,
    )
    if (testId != null) {
        val updatedId = tradeInsRepository.updateBuyBackTest(
            uuid = state.value.buybackUuid,
            testId = testId,
            deviceReadDateTime = testDateTime,
        )
        // Failing to link the test to the buyback only raises a notification. The id is still
        // stored and the results still uploaded.
        if (updatedId == null) {
            eventsMutableFlow.emit(
                Events.Notification(
                    title = MR.strings.unexpected_error.localized(),
                    message = MR.strings.failed_upload_test.localized(),
                    type = NotificationType.ERROR,
                ),
            )
        }
        mutableState.update { it.copy(deviceTestId = testId) }
        launchDefault(scope = scope) { uploadTestResults(deviceTest = deviceTestWithApiCarrierLock) }
    } else {
        eventsMutableFlow.emit(
            Events.Notification(
                title = MR.strings.unexpected_error.localized(),
                message = MR.strings.failed_upload_test.localized(),
                type = NotificationType.ERROR,
            ),
        )
    }

    val imei = deviceTestWithApiCarrierLock.deviceBasicInfo.imei
    // A device with an IMEI on the first test gets a GSM lookup, even a tablet. Other tablets are
    // charged coins once, only while not yet verified, and are then marked clean with no carrier
    // lock shown.
    if (imei != null && state.value.isFirstTest) {
        getGSMData(imei)
    } else if (state.value.deviceType == DeviceTypes.TABLET) {
        if (!state.value.imeiVerified) {
            tradeInsRepository.chargeAdCoins(state.value.store.id)
            getCurrentAdCoins(showNotEnoughAdCoins = false)
        }
        mutableState.update {
            it.copy(
                imeiVerified = true,
                imeiStatus = IMEIStatus.CLEAN,
                showCarrierLock = false,
            )
        }
    }
    // A phone without an IMEI cannot be checked, and getGSMData says so.
    if (imei == null && state.value.deviceType == DeviceTypes.SMARTPHONE) getGSMData(imei)

    // A null answer counts as false.
    val skipAfterActivation = deviceDataRepository.skipAfterActivation(
        deviceBasicInfo = deviceTestWithApiCarrierLock.deviceBasicInfo.toIOSDataRepository(),
    ) == true
    mutableState.update { it.copy(skipAfterActivation = skipAfterActivation) }

    // Setup status is fetched by the device's udid.
    val setupStatus = deviceDataRepository.updateDeviceSetupStatusInfo(deviceId = connectedDevice.udid)
    // Not drained only when setup has finished and the device is activated. Otherwise a
    // startIosSetup job is started.
    if (setupStatus.finishedAllSteps == true &&
        deviceTestWithApiCarrierLock.deviceStatusInfo.toIOSDataRepository().activationState == ActivationState.ACTIVATED
    ) {
        mutableState.update {
            it.copy(
                isDrained = false,
                isActivated = true,
            )
        }
    } else {
        mutableState.update { it.copy(isDrained = true) }
        // The setup job runs in screenModelScope, not the passed scope, so its lifetime follows
        // the screen model. It is kept in testingJobs.
        state.value.testingJobs.add(
            launchDefault(screenModelScope) {
                startIosSetup(connectedDevice)
            },
        )
    }

    // Set only here, after every early return, so the disconnect check at the top applies only
    // once a full read has finished.
    mutableState.update { it.copy(wasReadingDevice = true) }
    startTimer()
    // Polling and job monitoring both use the carrier-lock-adjusted test and join the setup job in
    // testingJobs.
    state.value.testingJobs.add(
        launchDefault(screenModelScope) {
            pollDeviceStatus(deviceTest = deviceTestWithApiCarrierLock)
        },
    )
    state.value.testingJobs.add(
        launchDefault(screenModelScope) {
            monitorTestJobs(deviceTest = deviceTestWithApiCarrierLock)
        },
    )
}

// The model's state flow, which StateScreenModel keeps protected.
private val TestThisDeviceScreenModel.mutableState get() = mutableStateOfRead
