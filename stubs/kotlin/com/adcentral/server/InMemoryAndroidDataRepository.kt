// Stands in for the program's access to the connected Android device: reads it through the device tester
// stand-in (see README: the devices folder).
package com.adcentral.server

import com.ralrovio.checkin.repository.android.AndroidDataRepository
import com.ralrovio.androiddevicetester.AndroidDeviceDescription
import com.ralrovio.androiddevicetester.AndroidDeviceTester
import com.ralrovio.checkin.model.android.AndroidDeviceSummary
import com.ralrovio.checkin.model.android.AndroidTestInfo
import com.ralrovio.iosdevicetester.AndroidBatteryHealth
import com.ralrovio.iosdevicetester.DeviceAccountLocksInfo
import com.ralrovio.iosdevicetester.DeviceBatteryStatusInfo
import com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.InternalDiagnosticTestResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/** The connected Android device, read through the Android tester stand-in. */
class InMemoryAndroidDataRepository(private val server: AdCentralServer) : AndroidDataRepository {
    private fun device(uuid: String): AndroidDeviceDescription =
        AndroidDeviceTester.device(uuid) ?: error("Android device $uuid is not connected")

    override suspend fun runTest(uuid: String): AndroidTestInfo = with(device(uuid)) {
        AndroidTestInfo(
            basicInfo, capabilitiesInfo, internalDiagnosticTestsInfo, batteryStatusInfo, accountLocksInfo,
            deviceStatusInfo
        )
    }

    /** The diagnostics the test app writes to logcat, one event at a time. */
    override fun watchLogcatEvents(uuid: String): Flow<DeviceExternalDiagnosticsInfo.Android> = device(uuid).logcatEvents.asFlow()

    /** The keys and touches the user makes on the device, one event at a time. */
    override fun watchInputEvents(uuid: String): Flow<DeviceExternalDiagnosticsInfo.Android> = device(uuid).inputEvents.asFlow()

    /** Read again from the device, so a lock the user removed is seen. */
    override suspend fun updateAccountLocksInfo(uuid: String): DeviceAccountLocksInfo = device(uuid).accountLocksInfo

    override fun getDeviceInternalHardwareProblems(
        internalStatus: DeviceInternalDiagnosticsInfo.Android,
        capabilities: DeviceCapabilitiesInfo.Android,
    ): List<String> = with(internalStatus) {
        listOf(
            "bluetooth" to bluetoothIC, "wifi" to wifiIC, "gps" to gpsIC, "frontCamera" to frontCameraIC,
            "backCamera" to backCameraIC, "accelGyro" to accelGyroIC, "ambientLight" to ambientLightIC,
            "biometrics" to biometricsIC, "nfc" to nfcIC, "multiTouch" to multiTouchIC,
        )
    }.filter { it.second == InternalDiagnosticTestResult.DAMAGED }.map { it.first }

    /** Any health other than good is a problem. */
    override fun getBatteryHardwareProblems(
        batteryStatusInfo: DeviceBatteryStatusInfo.Android,
        capabilities: DeviceCapabilitiesInfo.Android,
    ): List<String> = listOfNotNull(batteryStatusInfo.health.name.takeIf { batteryStatusInfo.health != AndroidBatteryHealth.BatteryHealthGood })

    override fun getDeviceIssues(summary: AndroidDeviceSummary): List<String> =
        summary.hardwareProblems + summary.batteryHardwareProblems
}
