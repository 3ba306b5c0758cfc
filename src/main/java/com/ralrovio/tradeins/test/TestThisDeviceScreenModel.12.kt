package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTestTypes
import com.ralrovio.checkin.device.toAndroidDataRepository
import com.ralrovio.checkin.device.toGraphModel
import com.ralrovio.checkin.device.test.toGraphModel
import com.ralrovio.checkin.device.test.toIOSDataRepository
import com.ralrovio.checkin.model.android.AndroidDeviceSummary
import com.ralrovio.checkin.model.device.IosDeviceSummary
import com.ralrovio.checkin.repository.android.AndroidDataRepository
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo

/**
 * Holds the state of a device test and writes the adjusted test back to the trade-ins repository.
 */
class TestThisDeviceScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val deviceDataRepository: DeviceDataRepository,
    private val androidDataRepository: AndroidDataRepository,
) : StateScreenModel<TestThisDeviceScreenModel.State>(
    initialState = State()
) {
    /**
     * Any failure is caught and only printed, so callers never see an error and the state keeps
     * whatever was set before the throw.
     */
    suspend fun onUpdateDeviceLocks() {
        try {
            // The device status update runs only until lock step 1 is recorded as completed.
            if (state.value.deviceLockStepsCompleted.contains(1).not()) {
                when (state.value.type) {
                    DeviceTestTypes.IOS -> updateIosDeviceStatus()
                    DeviceTestTypes.ANDROID -> {
                        updateAndroidDeviceStatus()
                    }
                    // Manual tests have no device to query, so no lock check runs for them.
                    DeviceTestTypes.MANUAL -> {}
                }
            }
            // True when the stored test still reports any account lock
            val hasLocks = when (val test = state.value.test) {
                is DeviceTest.IOS -> with(test.deviceAccountLocksInfo) {
                    // A null flag counts as unlocked, because only an explicit true counts as a
                    // lock.
                    activationLock == true || FMIP == true || iCloud == true || MDM == true || passcode == true
                }
                is DeviceTest.Android -> with(test.deviceAccountLocksInfo) {
                    google == true || passcode == true
                }
                else -> false
            }
            // Refresh account locks once the first lock step is done: either step 2 is still pending
            // and no locked passcode is required, or locks are still reported
            if ((state.value.deviceLockStepsCompleted.contains(1)
                        && state.value.deviceLockStepsCompleted.contains(2).not()
                        && state.value.passcodeRequiresDeviceLocked.not())
                || (state.value.deviceLockStepsCompleted.contains(1) && hasLocks)) {
                when (state.value.type) {
                    DeviceTestTypes.IOS -> updateIosAccountLocks()
                    DeviceTestTypes.ANDROID -> {
                        updateAndroidAccountLocks()
                    }
                    DeviceTestTypes.MANUAL -> {}
                }
            }
        } catch (t : Throwable) {
            // Catching Throwable also swallows errors and cancellation raised by the suspend calls
            // above.
            t.printStackTrace()
        }
    }

    private suspend fun updateDeviceTest() {
        // A missing test id is looked up as 0.
        val result = tradeInsRepository.findDeviceTest(state.value.deviceTestId ?: 0)
        when (result) {
            is DeviceTest.Android -> {
                var accountLocks = result.deviceAccountLocksInfo
                if (state.value.passcodeUpdated) {
                    // User-entered values replace the fetched ones only when the matching updated
                    // flag is set.
                    accountLocks = accountLocks.copy(passcode = state.value.passcodeNewValue)
                }
                if (state.value.accountLocksUpdated) {
                    accountLocks = accountLocks.copy(google = state.value.googleNewValue)
                }
                val deviceSummary = AndroidDeviceSummary(
                    hardwareProblems = androidDataRepository.getDeviceInternalHardwareProblems(
                        internalStatus = result.deviceInternalDiagnosticsInfo.toAndroidDataRepository(),
                        capabilities = result.deviceCapabilitiesInfo.toAndroidDataRepository(),
                    ),
                    batteryHardwareProblems = androidDataRepository.getBatteryHardwareProblems(
                        batteryStatusInfo = result.deviceBatteryStatusInfo.toAndroidDataRepository(),
                        capabilities = result.deviceCapabilitiesInfo.toAndroidDataRepository()
                    )
                )
                // The carrier lock status always comes from the API value in state. Diagnostics of
                // the other platform fall back to an empty model. totalEmptyKeys is taken from the
                // test held in state, or 0 when none is held.
                val updatedAndroidTest = result.copy(
                    deviceBasicInfo = result.deviceBasicInfo.copy(
                        carrierLockStatus = state.value.carrierLockStatusFromApi
                    ),
                    deviceInternalIssues = androidDataRepository.getDeviceIssues(deviceSummary).size,
                    deviceStatusInfo = result.deviceStatusInfo,
                    deviceAccountLocksInfo = accountLocks,
                    deviceExtDiagnostics = (state.value.externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.Android)
                        ?.toGraphModel() ?: com.adcentral.client.model.device.DeviceExternalDiagnosticsInfo(),
                    totalEmptyKeys = state.value.test?.totalEmptyKeys ?: 0
                )
                tradeInsRepository.updateDeviceTest(
                    state.value.buyBack.id,
                    updatedAndroidTest
                )
            }
            is DeviceTest.IOS -> {
                // This already applies the passcode override, so the fallback at the deprecation
                // check below keeps it.
                val accountLocksData = if (state.value.passcodeUpdated) {
                    result.deviceAccountLocksInfo.copy(passcode = state.value.passcodeNewValue)
                } else {
                    result.deviceAccountLocksInfo
                }
                var account = accountLocksData
                if (state.value.passcodeUpdated) {
                    account = account.copy(passcode = state.value.passcodeNewValue)
                } else if (state.value.passcodeRequiresDeviceLocked) {
                    // Null, not false, so the passcode flag is stored as unknown while a locked
                    // device is required.
                    account = account.copy(passcode = null)
                } else {
                    account = account.copy(passcode = account.passcode)
                }
                // The adjusted passcode value only applies to devices whose service is deprecated
                if (deviceDataRepository.hasServiceDeprecated(result.deviceBasicInfo.toIOSDataRepository()) != true) {
                    // Falling back drops the cleared passcode but keeps any user override. A null
                    // answer from the check counts as not deprecated.
                    account = accountLocksData
                }
                // Applied after the deprecation fallback, so these overrides are kept in both
                // cases.
                if (state.value.accountLocksUpdated) {
                    account = account.copy(
                        MDM = state.value.MDMNewValue,
                        profiles = state.value.profilesNewValue,
                        activationLock = state.value.activationLockNewValue,
                        iCloud = state.value.iCloudNewValue,
                        FMIP = state.value.FMIPNewValue
                    )
                }
                val deviceSummary = IosDeviceSummary(
                    hardwareProblems = deviceDataRepository.getDeviceInternalHardwareProblems(
                        internalStatus = result.deviceInternalDiagnosticsInfo.toIOSDataRepository(),
                        capabilities = result.deviceCapabilitiesInfo.toIOSDataRepository(),
                    ),
                    batteryHardwareProblems = deviceDataRepository.getBatteryHardwareProblems(
                        batteryStatusInfo = result.deviceBatteryStatusInfo.toIOSDataRepository(),
                        capabilities = result.deviceCapabilitiesInfo.toIOSDataRepository()
                    )
                )
                val updatedIosTest = result.copy(
                    deviceBasicInfo = result.deviceBasicInfo,
                    deviceInternalIssues = deviceDataRepository.getDeviceIssues(deviceSummary).size,
                    deviceStatusInfo = result.deviceStatusInfo,
                    deviceAccountLocksInfo = account,
                    deviceExtDiagnostics = (state.value.externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.IOS)
                        ?.toGraphModel() ?: com.adcentral.client.model.device.DeviceExternalDiagnosticsInfo(),
                    totalEmptyKeys = state.value.test?.totalEmptyKeys ?: 0,
                )
                tradeInsRepository.updateDeviceTest(
                    state.value.buyBack.id,
                    updatedIosTest
                )
            }
            else -> {}
        }
    }
}
