/*
 * Runs a device test on an iOS device, records its outcome in the screen state, and later uploads
 * the device's local log files for a given order. getIosTest asks DeviceDataRepository for the
 * test data, turns the parts and internal diagnostics results into pass flags, and writes them
 * into the shared State. It returns a DeviceTest.IOS built from the same data. saveRawData reads
 * State.test to choose a log folder and State.store to tag each upload, then sends each file
 * through CheckInRepository and removes it.
 */
package com.ralrovio.tradeins.test

import ca.gosyer.appdirs.AppDirs
import cafe.adriel.voyager.core.model.StateScreenModel

import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.device.test.toGraphModel
import com.ralrovio.checkin.model.device.IosDeviceTestInfo
import com.ralrovio.checkin.repository.checkIn.CheckInRepository
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.server.model.device.CheckInDeviceLogsRequest
import com.ralrovio.checkin.server.model.device.FileStatus
import com.ralrovio.checkin.server.model.device.LocalDeviceCheckInFile
import com.ralrovio.coroutines.throwIfCancellation
import com.ralrovio.downloader.FileDownloader
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.IosPartVerificationResult

import java.io.File
import java.util.Base64

import kotlinx.coroutines.flow.update

class TestThisDeviceScreenModel(
    private val deviceDataRepository: DeviceDataRepository,
    private val checkInRepository: CheckInRepository
) : StateScreenModel<TestThisDeviceScreenModel.State>(State()) {

    /**
     * testsRunAsync is passed unchanged to runTest and defaults to false.
     */
    private suspend fun getIosTest(
        uuid: String,
        testsRunAsync: Boolean = false
    ): DeviceTest.IOS {
        // The result is cast straight to IosDeviceTestInfo, so a result of any other type throws
        // ClassCastException here and nothing is written to state.
        val testInfo = deviceDataRepository.runTest(uuid, testsRunAsync) as IosDeviceTestInfo
        // Every presentation in this method is built with capabilitiesInfo, so each pass flag and
        // total depends on what the device reports it can do.
        val internalTestsPassed = testInfo.internalDiagnosticTestsInfo.toPresentation(
            testInfo.capabilitiesInfo
        ).testsPassed()
        val partsVerificationPassed = testInfo.partsVerificationInfo.toPresentation(
            testInfo.capabilitiesInfo
        ).testsPassed()
        // The screen counts as passed unless it was reported damaged or replaced
        val partsVerificationPassedScreen = testInfo.partsVerificationInfo.toPresentation(
            testInfo.capabilitiesInfo
        ).screen.let {
            it != IosPartVerificationResult.DAMAGED && it != IosPartVerificationResult.REPLACED
        }
        // The repository works out the available keys from the same parts and capabilities data
        // used for the pass flags.
        val partsVerificationAvailableKeys = deviceDataRepository.partsVerificationAvailableKeys(
            testInfo.partsVerificationInfo,
            testInfo.capabilitiesInfo
        )
        // The keys and the results are set in two separate updates, so an observer can briefly see
        // the new keys next to the previous results.
        mutableState.update {
            it.copy(
                partsVerificationAvailableKeys = partsVerificationAvailableKeys
            )
        }
        // passcodeRequireDeviceLocked is compared with true, so a null value gives false, not a
        // required passcode.
        mutableState.update {
            it.copy(
                batteryHealth = testInfo.batteryStatusInfo.batteryHealth,
                isPartsTestPassed = partsVerificationPassed,
                isPartsPassedForScreen = partsVerificationPassedScreen,
                isInternalPassed = internalTestsPassed,
                isRequirePasscode = testInfo.accountLocksInfo.passcodeRequireDeviceLocked == true
            )
        }
        // Only totalTest and totalPassed come from the capability-aware presentation. The other
        // diagnostics fields keep the values from the plain conversion. This method returns the
        // test but does not store it in State.test.
        return DeviceTest.IOS(
            model = CheckinFeatureTypes.BUYBACK,
            deviceInfo = testInfo.basicInfo.toGraphModel(),
            deviceStatus = testInfo.deviceStatusInfo.toGraphModel(),
            batteryStatus = testInfo.batteryStatusInfo.toGraphModel(),
            accountLocks = testInfo.accountLocksInfo.toGraphModel(),
            partsInfo = testInfo.partsVerificationInfo.toPresentation(testInfo.capabilitiesInfo).toGraphModel(),
            internalDiagnosticsTests = testInfo.internalDiagnosticTestsInfo.toGraphModel()
                .copy(
                    totalTest = testInfo.internalDiagnosticTestsInfo.toPresentation(testInfo.capabilitiesInfo).totalTest,
                    totalPassed =  testInfo.internalDiagnosticTestsInfo.toPresentation(testInfo.capabilitiesInfo).totalPassed
                ),
            capabilitiesInfo = testInfo.capabilitiesInfo.toGraphModel(),
            deviceOptions = testInfo.deviceOptionsInfo.toGraphModel(),
        )
    }

    /**
     * The parts come from deviceDataRepository.partsVerificationInfo. Every internal diagnostics
     * detail is null, and the totals are fixed at 15 of 15 whatever the device reported.
     */
    private fun IosDeviceTestInfo.toGraphModel(): DeviceTest.IOS {
        return DeviceTest.IOS(
            model = CheckinFeatureTypes.BUYBACK,
            deviceInfo = basicInfo.toGraphModel(),
            deviceStatus = deviceStatusInfo.toGraphModel(),
            batteryStatus = batteryStatusInfo.toGraphModel(),
            accountLocks = accountLocksInfo.toGraphModel(),
            partsInfo = deviceDataRepository.partsVerificationInfo(partsVerificationInfo, capabilitiesInfo)
                .toGraphModel(),
            deviceOptions = this.deviceOptionsInfo.toGraphModel(),
            internalDiagnosticsTests = DeviceInternalDiagnosticsInfo.IOS(
                displayInternalDiagnosticTestDetails = null,
                displayInternalDiagnosticsStatus = null,
                displayInternalDiagnosticsTotalTests = null,
                displayInternalDiagnosticsTotalTestsPassed = null,
                standardInternalDiagnoticsBattery = null,
                standardInternalDiagnoticsBatteryDetails = null,
                standardInternalDiagnoticsSpeaker = null,
                standardInternalDiagnoticsSpeakerAudio = null,
                standardInternalDiagnoticsSpeakerFlash = null,
                standardInternalDiagnoticsBacklit = null,
                standardInternalDiagnoticsDigitizer = null,
                standardInternalDiagnoticsBurstFlash = null,
                standardInternalDiagnoticsBlackLight = null,
                totalTest = 15,
                totalPassed = 15
            ),
        )
    }

    /**
     * Returns null until some caller has stored a test in State.test.
     */
    fun getTest(): DeviceTest? {
        return state.value.test
    }

    /**
     * testId becomes the order id on every upload request, and the store id is read from the
     * current state for each file.
     */
    suspend fun saveRawData(testId: Int) {
        val test = state.value.test
        // The log folder follows the test type; with no test, or any other type, there is no
        // log folder and nothing is uploaded.
        val folderPath = when (test) {
            is DeviceTest.IOS -> "logs"
            is DeviceTest.Android -> "android-logs"
            else -> return
        }
        // The folder lies in the platform's per-user data directory for "AdCentral", which AppDirs
        // resolves for the running OS.
        val dirs = AppDirs("AdCentral").getUserDataDir()
        val folder = File(dirs, folderPath)
        // listFiles gives null when the folder is missing or is not a directory, and orEmpty turns
        // that into an empty list, so the check below returns early.
        val files = folder.listFiles()?.map { file ->
            val size = FileDownloader.getFileSize(file.absolutePath)
            LocalDeviceCheckInFile(
                file.absolutePath,
                uploadStatus = if (size < 3.0) FileStatus.UPLOADED else FileStatus.ERROR,
                fileName = file.name
            )
        }.orEmpty()
        if (files.isEmpty()) return
        for (file in files) {
            try {
                // When the content is null or empty, the upload is skipped, but the finally block
                // still deletes the file.
                val content = FileDownloader.getFileContent(file.filePath)
                if (content != null && content.isNotEmpty()) {

                    // The file bytes are sent as a Base64 string, so the request body is about a
                    // third larger than the file.
                    val request = CheckInDeviceLogsRequest(
                        store = state.value.store.id,
                        orderId = testId,
                        fileName = file.fileName,
                        data = Base64.getEncoder().encodeToString(content)
                    )
                    checkInRepository.uploadCheckInDeviceRawFile(request)
                }
            } catch (e: Exception) {
                // A cancellation is rethrown, but the finally block deletes the current file
                // first. Any other exception is dropped and the loop moves on to the next file.
                e.throwIfCancellation()
            } finally {
                // The local log file is removed whether or not the upload succeeded
                File(file.filePath).delete()
            }
        }
    }
}
