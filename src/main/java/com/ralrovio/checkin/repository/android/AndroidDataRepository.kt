/*
 * Covers the Android side of device testing. A test run returns an `AndroidTestInfo` snapshot, and
 * two flows stream diagnostics as the user works the device. The problem helpers turn parts of a
 * snapshot into problem lists of the kind an `AndroidDeviceSummary` carries into
 * `getDeviceIssues`.
 */
package com.ralrovio.checkin.repository.android

import com.ralrovio.checkin.model.android.AndroidDeviceSummary
import com.ralrovio.checkin.model.android.AndroidTestInfo
import com.ralrovio.iosdevicetester.DeviceAccountLocksInfo
import com.ralrovio.iosdevicetester.DeviceBatteryStatusInfo
import com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import kotlinx.coroutines.flow.Flow

/** The data that the program keeps about the Android devices it has tested, read through the Android tester library. */
interface AndroidDataRepository {
    /**
     * Runs a whole test on the device with this uuid and returns every section at once.
     */
    suspend fun runTest(uuid: String): AndroidTestInfo

    /** The diagnostics the test app writes to logcat, one event at a time. */
    fun watchLogcatEvents(uuid: String): Flow<DeviceExternalDiagnosticsInfo.Android>

    /** The keys and touches the user makes on the device, one event at a time. */
    fun watchInputEvents(uuid: String): Flow<DeviceExternalDiagnosticsInfo.Android>
    /**
     * Reads the lock section again without a whole test. It returns the general
     * `DeviceAccountLocksInfo` type, not the Android subtype that the snapshot holds.
     */
    suspend fun updateAccountLocksInfo(uuid: String): DeviceAccountLocksInfo
    /**
     * The problem helpers are not suspend functions, so they work on data already read; each takes
     * capabilities alongside the section it inspects.
     */
    fun getDeviceInternalHardwareProblems(
        internalStatus: DeviceInternalDiagnosticsInfo.Android,
        capabilities: DeviceCapabilitiesInfo.Android,
    ): List<String>
    fun getBatteryHardwareProblems(
        batteryStatusInfo: DeviceBatteryStatusInfo.Android,
        capabilities: DeviceCapabilitiesInfo.Android,
    ): List<String>
    fun getDeviceIssues(summary: AndroidDeviceSummary): List<String>
}
