package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.device.test.toIOSDataRepository
import com.ralrovio.checkin.device.toGraphModel
import com.ralrovio.checkin.repository.android.AndroidDataRepository
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.iosdevicetester.ActivationState
import com.ralrovio.iosdevicetester.DeviceAccountLocksInfo
import com.ralrovio.iosdevicetester.DeviceStatusInfo
import kotlinx.coroutines.flow.update
import com.ralrovio.checkin.device.test.toGraphModel as toIosGraphModel

class TestThisDeviceScreenModel(
    val deviceDataRepository: DeviceDataRepository,
    val androidDataRepository: AndroidDataRepository
) : StateScreenModel<TestThisDeviceScreenModel.State>(State()) {

    private suspend fun updateIosAccountLocks(triggerByDeviceLockEvent: Boolean = false,
                                              deviceLockEventDetected: Boolean = false,
                                              isCheckForContinue: Boolean = false
    ) {
        // Requires state.value.test to be a DeviceTest.IOS. Any other type, including null, throws
        // here.
        val oldTest = state.value.test as DeviceTest.IOS
        // On a detected lock event the repository is not queried. The cached lock info is reused
        // with deviceLocked forced to true.
        val deviceInfo = if (deviceLockEventDetected) {
            oldTest.deviceAccountLocksInfo.copy(
                deviceLocked = true
            ).toIOSDataRepository()
        } else {
            // A missing udid is sent as "0".
            val udid = oldTest.deviceBasicInfo.udid ?: "0"
            deviceDataRepository.updateAccountLocksInfo(udid) as DeviceAccountLocksInfo.IOS
        }
        val deviceAccountLocksInfo = oldTest.copy(
            deviceAccountLocksInfo = deviceInfo.toIosGraphModel()
        )

        // Account locks pass when status is false. A pass completes step 2 and moves the current
        // step to 3.
        val resultPass = deviceInfo.status == false

        val completedSteps =
            state.value.deviceLockStepsCompleted.toMutableList()
        // The contains check keeps each step number in the completed list at most once.
        if(resultPass && !state.value.deviceLockStepsCompleted.contains(2)) {
            completedSteps.add(2)
        }

        // On failure the current step stays unchanged, so steps never move backwards here.
        val newLockStep =  if(resultPass) 3 else state.value.currentDeviceLockStep

        mutableState.update {
            it.copy(
                test = deviceAccountLocksInfo,
                // A device that already passed while checking to continue never shows the fail card
                showFailCard = if (isCheckForContinue && resultPass) false else !triggerByDeviceLockEvent && deviceInfo.passcodeRequireDeviceLocked == true,
                requiredPasscodeSuccess = true,
                requiredMDMPass = true,
                passcodeSuccess = deviceInfo.passcode,
                MDMSuccess = deviceInfo.MDM,
                activationLockSuccess = deviceInfo.activationLock,
                iCloudSuccess = deviceInfo.iCloud,
                fmipSuccess = deviceInfo.FMIP,
                profileInstalledSuccess = deviceInfo.profileInstalled,
                currentDeviceLockStep = newLockStep,
                deviceLockStepsCompleted = completedSteps.toList()
            )
        }

    }

    private suspend fun updateIosDeviceStatus() {
        val oldTest = state.value.test as? DeviceTest.IOS
        val udid = oldTest?.deviceBasicInfo?.udid ?: "0"
        val deviceInfo = deviceDataRepository.updateDeviceStatusInfo(udid) as DeviceStatusInfo.IOS
        // This is null when test is not iOS, and test in state then becomes null.
        val deviceStatusInfo = oldTest?.deviceStatusInfo?.copy(
            activatedState = deviceInfo.activationState?.name
        )
        val deviceExpectationInfo =  deviceStatusInfo?.let {
            // This runs only when deviceStatusInfo is non-null, which requires oldTest to be
            // non-null.
            oldTest!!.copy(
                deviceStatusInfo = it
            )
        }

        // Only ACTIVATED passes. A pass completes step 1 and moves the current step to 2.
        val resultPass = deviceInfo.activationState == ActivationState.ACTIVATED

        val completedSteps =
            state.value.deviceLockStepsCompleted.toMutableList()
        if(resultPass && !state.value.deviceLockStepsCompleted.contains(1)) {
            completedSteps.add(1)
        }

        val newLockStep =  if(resultPass) 2 else state.value.currentDeviceLockStep

        mutableState.update {
            it.copy(
                test = deviceExpectationInfo,
                currentDeviceLockStep = newLockStep,
                deviceLockStepsCompleted = completedSteps.toList()
            )
        }

    }

    private suspend fun updateAndroidAccountLocks() {
        val oldTest = state.value.test as? DeviceTest.Android
        // The uuid is read from any test type, while the update below applies only to Android.
        val uuid = state.value.test?.uuid ?: "0"

        val deviceInfo = androidDataRepository.updateAccountLocksInfo(uuid) as DeviceAccountLocksInfo.Android
        val deviceAccountLocksInfo = oldTest?.copy(
            deviceAccountLocksInfo = deviceInfo.toGraphModel()
        )
        val resultPass = !deviceInfo.status

        val completedSteps =
            state.value.deviceLockStepsCompleted.toMutableList()
        if(resultPass && !state.value.deviceLockStepsCompleted.contains(2)) {
            completedSteps.add(2)
        }

        val newLockStep =  if(resultPass) 3 else state.value.currentDeviceLockStep

        mutableState.update {
            it.copy(
                test = deviceAccountLocksInfo,
                currentDeviceLockStep = newLockStep,
                deviceLockStepsCompleted = completedSteps.toList(),
                showFailCard = false,
                requiredPasscodeSuccess = true,
                requiredMDMPass = true,
                passcodeSuccess = deviceInfo.passcode,
                googleSuccess = deviceInfo.google
            )
        }
    }

    /**
     * There is no repository call here. Step 1 is always completed and the current step always
     * becomes 2.
     */
    private fun updateAndroidDeviceStatus() {
        val resultPass = true
        val completedSteps =
            state.value.deviceLockStepsCompleted.toMutableList()
        if(!state.value.deviceLockStepsCompleted.contains(1)) {
            completedSteps.add(1)
        }

        val newLockStep =  if(resultPass) 2 else state.value.currentDeviceLockStep

        mutableState.update {
            it.copy(
                currentDeviceLockStep = newLockStep,
                deviceLockStepsCompleted = completedSteps.toList(),
            )
        }

    }
}
