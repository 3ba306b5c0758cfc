/*
 * Covers the iOS side of device testing. `runTest` returns an `IosDeviceTestInfo` snapshot, and
 * `watchEvents` streams external diagnostics, optionally starting from earlier ones. The update
 * calls re-read single parts of the device's state. The setup calls remove profiles, activate the
 * device or skip its setup. The problem helpers and `getDeviceIssues` turn a snapshot into text.
 * The Prolog helpers read carrier facts from an IMEI check response and accept a null response.
 */
package com.ralrovio.checkin.repository.device

import com.ralrovio.checkin.model.device.IosDeviceSummary
import com.ralrovio.checkin.model.device.IosDeviceTestInfo
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.iosdevicetester.DeviceAccountLocksInfo
import com.ralrovio.iosdevicetester.DeviceBasicInfo
import com.ralrovio.iosdevicetester.DeviceBatteryStatusInfo
import com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DevicePartsVerificationInfo
import com.ralrovio.iosdevicetester.DeviceStatusInfo
import com.ralrovio.iosdevicetester.IosDeviceActivation
import com.ralrovio.iosdevicetester.IosDeviceSetupStatusInfo
import kotlinx.coroutines.flow.Flow

/**
 * The data that the program keeps about the iOS devices it has tested: the connected device, read through
 * the iOS tester library, and the reading of the Prolog carrier data of an IMEI check.
 */
interface DeviceDataRepository {
    /**
     * Returns all seven sections at once, including parts verification, which the Android run
     * lacks.
     */
    suspend fun runTest(uuid: String, testsRunAsync: Boolean = false): IosDeviceTestInfo

    /** How many parts this device lets the tester verify. */
    fun partsVerificationAvailableKeys(parts: DevicePartsVerificationInfo, caps: DeviceCapabilitiesInfo.IOS): Int
    /**
     * Null is a third answer besides yes and no. Callers must pick a default before passing it to
     * `watchEvents`, whose `noisyLog` is a plain Boolean.
     */
    suspend fun deviceHasNoisyLog(info: DeviceBasicInfo.IOS): Boolean?

    /** The checks the user triggers on the device, one event at a time. */
    fun watchEvents(
        udid: String,
        caps: DeviceCapabilitiesInfo.IOS,
        noisyLog: Boolean = false,
        initialDiagnosticsInfo: DeviceExternalDiagnosticsInfo.IOS? = null,
    ): Flow<DeviceExternalDiagnosticsInfo.IOS>
    /**
     * This and the following update calls each re-read one part of a connected device's state
     * instead of running a whole test.
     */
    suspend fun updateDeviceSetupStatusInfo(deviceId: String): IosDeviceSetupStatusInfo
    suspend fun updateDeviceStatusInfo(udid: String): DeviceStatusInfo
    /**
     * Returns no result, so it gives callers no success flag.
     */
    suspend fun removeProfile(udid: String)
    /**
     * Both activation calls share a nullable `IosDeviceActivation` result; the second one adds an
     * e-mail and password.
     */
    suspend fun activateDevice(udid: String): IosDeviceActivation?
    suspend fun activateDeviceWithCredentials(udid: String, email: String, password: String): IosDeviceActivation?
    suspend fun skipWifiRequired(info: DeviceBasicInfo.IOS): Boolean?
    suspend fun skipDeviceSetup(udid: String, skipWifi: Boolean, wifiName: String, wifiPassword: String)
    /**
     * Returns the general `DeviceAccountLocksInfo` type, not the IOS subtype that the snapshot's
     * `accountLocksInfo` holds.
     */
    suspend fun updateAccountLocksInfo(udid: String): DeviceAccountLocksInfo
    /**
     * The Boolean? checks on basic info (this one, `skipWifiRequired`, `isUnsupportedDevice`,
     * `skipAfterActivation`) allow null, so callers need a rule for an unknown answer.
     */
    suspend fun hasServiceDeprecated(info: DeviceBasicInfo.IOS): Boolean?
    fun getDeviceInternalHardwareProblems(
        internalStatus: DeviceInternalDiagnosticsInfo.IOS,
        capabilities: DeviceCapabilitiesInfo.IOS,
    ): List<String>
    /**
     * The problem helpers are not suspend functions; they work only on data already read and take
     * capabilities alongside the section they inspect.
     */
    fun getBatteryHardwareProblems(
        batteryStatusInfo: DeviceBatteryStatusInfo.IOS,
        capabilities: DeviceCapabilitiesInfo.IOS,
    ): List<String>
    /**
     * Takes the summary that bundles the hardware and battery problem lists.
     */
    fun getDeviceIssues(deviceTest: IosDeviceSummary): List<String>
    /**
     * The financed check returns a plain Boolean, while the carrier lock check returns Boolean?,
     * so only carrier lock can be unknown.
     */
    fun deviceIsFinancedFromProlog(prologResponse: PrologMobileContentResponse?): Boolean
    fun deviceIsCarrierLockFromProlog(prologResponse: PrologMobileContentResponse?): Boolean?
    fun prologGetCarrierFromFinancedId(prologResponse: PrologMobileContentResponse?): String?
    fun prologIsLargeCarrierFromFinancedId(prologResponse: PrologMobileContentResponse?): Boolean

    /** True for a device model that is not taken in trade. */
    suspend fun isUnsupportedDevice(deviceBasicInfo: DeviceBasicInfo.IOS): Boolean?

    /** True for a device whose setup is skipped after its activation. */
    suspend fun skipAfterActivation(deviceBasicInfo: DeviceBasicInfo.IOS): Boolean?

    /** The name of the device model with this model number, or null when it is unknown. */
    suspend fun findModelName(modelNumber: String): String?
}
