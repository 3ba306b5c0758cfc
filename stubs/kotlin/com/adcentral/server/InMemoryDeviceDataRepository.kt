// Stands in for the program's access to the connected iOS device: reads it through the device tester
// stand-in (see README: the devices folder).
package com.adcentral.server

import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.model.device.IosDeviceSummary
import com.ralrovio.checkin.model.device.IosDeviceTestInfo
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.iosdevicetester.ActivationState
import com.ralrovio.iosdevicetester.DeviceAccountLocksInfo
import com.ralrovio.iosdevicetester.DeviceBasicInfo
import com.ralrovio.iosdevicetester.DeviceBatteryStatusInfo
import com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DevicePartsVerificationInfo
import com.ralrovio.iosdevicetester.DeviceStatusInfo
import com.ralrovio.iosdevicetester.InternalDiagnosticTestResult
import com.ralrovio.iosdevicetester.IosDeviceActivation
import com.ralrovio.iosdevicetester.IosDeviceActivationStatus
import com.ralrovio.iosdevicetester.IosDeviceDescription
import com.ralrovio.iosdevicetester.IosDeviceSetupStatusInfo
import com.ralrovio.iosdevicetester.IosDeviceTester
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map

/** The connected iOS device, read through the iOS tester stand-in, and the Prolog carrier data of an IMEI check. */
class InMemoryDeviceDataRepository(private val server: AdCentralServer) : DeviceDataRepository {
    private val activated = mutableSetOf<String>()
    private val setupSkipped = mutableSetOf<String>()

    private fun device(udid: String): IosDeviceDescription =
        IosDeviceTester.device(udid) ?: error("iOS device $udid is not connected")

    override suspend fun runTest(uuid: String, testsRunAsync: Boolean): IosDeviceTestInfo = with(device(uuid)) {
        IosDeviceTestInfo(
            basicInfo, capabilitiesInfo, internalDiagnosticTestsInfo, partsVerificationInfo, batteryStatusInfo,
            accountLocksInfo, deviceStatusInfo
        )
    }

    /** How many parts this device lets the tester verify. */
    override fun partsVerificationAvailableKeys(parts: DevicePartsVerificationInfo, caps: DeviceCapabilitiesInfo.IOS): Int =
        listOf(caps.hasBackCamera, caps.hasFrontCamera, caps.hasBattery == true && parts.battery != null, caps.hasTouchID, caps.hasScreen)
            .count { it == true }

    /** Only the Windows driver writes a noisy log. */
    override suspend fun deviceHasNoisyLog(info: DeviceBasicInfo.IOS): Boolean? = false

    /** The checks the user triggers on the device, one event at a time. */
    override fun watchEvents(
        udid: String,
        caps: DeviceCapabilitiesInfo.IOS,
        noisyLog: Boolean,
        initialDiagnosticsInfo: DeviceExternalDiagnosticsInfo.IOS?,
    ): Flow<DeviceExternalDiagnosticsInfo.IOS> = device(udid).events.asFlow().map { it.setCapabilities(caps) }

    override suspend fun updateDeviceSetupStatusInfo(deviceId: String): IosDeviceSetupStatusInfo =
        if (deviceId in setupSkipped) IosDeviceSetupStatusInfo(true) else device(deviceId).setupStatusInfo

    override suspend fun updateDeviceStatusInfo(udid: String): DeviceStatusInfo =
        if (udid in activated) DeviceStatusInfo.IOS(ActivationState.ACTIVATED) else device(udid).deviceStatusInfo

    override suspend fun removeProfile(udid: String) {
        device(udid)
    }

    /** An activation lock keeps the device locked to its linked account until its credentials are given. */
    override suspend fun activateDevice(udid: String): IosDeviceActivation? {
        val device = IosDeviceTester.device(udid) ?: return null
        if (device.accountLocksInfo.activationLock == true) {
            return IosDeviceActivation(IosDeviceActivationStatus.ACTIVATION_LOCKED, device.linkedAccount)
        }
        synchronized(activated) { activated.add(udid) }
        return IosDeviceActivation(IosDeviceActivationStatus.ACTIVATED, "")
    }

    override suspend fun activateDeviceWithCredentials(udid: String, email: String, password: String): IosDeviceActivation? {
        val device = IosDeviceTester.device(udid) ?: return null
        if (device.accountLocksInfo.activationLock == true && (email != device.linkedAccount || password.isEmpty())) {
            return IosDeviceActivation(IosDeviceActivationStatus.ACTIVATION_LOCKED, device.linkedAccount)
        }
        synchronized(activated) { activated.add(udid) }
        return IosDeviceActivation(IosDeviceActivationStatus.ACTIVATED, "")
    }

    /** A device whose setup has not finished asks for Wi-Fi. */
    override suspend fun skipWifiRequired(info: DeviceBasicInfo.IOS): Boolean? =
        info.udid?.let { IosDeviceTester.device(it)?.setupStatusInfo?.finishedAllSteps != true }

    override suspend fun skipDeviceSetup(udid: String, skipWifi: Boolean, wifiName: String, wifiPassword: String) {
        if (device(udid).setupSkippable) synchronized(setupSkipped) { setupSkipped.add(udid) }
    }

    /** Read again from the device, so a lock the user removed is seen. */
    override suspend fun updateAccountLocksInfo(udid: String): DeviceAccountLocksInfo = device(udid).accountLocksInfo

    /** The stand-in knows of no deprecated service. */
    override suspend fun hasServiceDeprecated(info: DeviceBasicInfo.IOS): Boolean? = null

    override fun getDeviceInternalHardwareProblems(
        internalStatus: DeviceInternalDiagnosticsInfo.IOS,
        capabilities: DeviceCapabilitiesInfo.IOS,
    ): List<String> = with(internalStatus) {
        listOf(
            "bluetooth" to bluetoothIC, "wifi" to wifiIC, "gps" to gpsIC, "frontCamera" to frontCameraIC,
            "backCamera" to backCameraIC, "accelGyro" to accelGyroIC, "tristar" to tristarIC,
            "ambientLight" to ambientLightIC, "biometrics" to biometricsIC, "multiTouch" to multiTouchIC,
            "nfc" to nfcIC, "frontIRCamera" to frontIRCameraIC, "frontIRProjector" to frontIRProjectorIC,
            "telephotoCamera" to telephotoCameraIC, "ultraWideCamera" to ultraWideCameraIC,
        )
    }.filter { it.second == InternalDiagnosticTestResult.DAMAGED }.map { it.first }

    /** A battery under 80% of its capacity is a problem. */
    override fun getBatteryHardwareProblems(
        batteryStatusInfo: DeviceBatteryStatusInfo.IOS,
        capabilities: DeviceCapabilitiesInfo.IOS,
    ): List<String> = listOfNotNull("battery".takeIf { (batteryStatusInfo.batteryHealth ?: 100) < 80 })

    override fun getDeviceIssues(deviceTest: IosDeviceSummary): List<String> =
        deviceTest.hardwareProblems + deviceTest.batteryHardwareProblems

    override fun deviceIsFinancedFromProlog(prologResponse: PrologMobileContentResponse?): Boolean =
        prologResponse?.financedId != null

    override fun deviceIsCarrierLockFromProlog(prologResponse: PrologMobileContentResponse?): Boolean? =
        prologResponse?.simLock?.equals("locked", ignoreCase = true)

    /** The carrier that finances the device. */
    override fun prologGetCarrierFromFinancedId(prologResponse: PrologMobileContentResponse?): String? =
        prologResponse?.financedId?.let { LARGE_CARRIERS[it] ?: it }

    override fun prologIsLargeCarrierFromFinancedId(prologResponse: PrologMobileContentResponse?): Boolean =
        prologResponse?.financedId in LARGE_CARRIERS

    /** The seed's unsupportedDevices name the models (by name or model number) that are not taken in trade. */
    override suspend fun isUnsupportedDevice(deviceBasicInfo: DeviceBasicInfo.IOS): Boolean {
        val modelName = deviceBasicInfo.modelName ?: deviceBasicInfo.modelNumber?.let { findModelName(it) }
        return server.unsupportedDevices.any { it == modelName || it == deviceBasicInfo.modelNumber }
    }

    /** A device whose setup assistant can be skipped from the computer has it skipped after its activation. */
    override suspend fun skipAfterActivation(deviceBasicInfo: DeviceBasicInfo.IOS): Boolean? =
        deviceBasicInfo.udid?.let { IosDeviceTester.device(it)?.setupSkippable }

    /** From the seed's deviceModelNames (model number to name). */
    override suspend fun findModelName(modelNumber: String): String? = server.deviceModelNames[modelNumber]

    private companion object {
        /** Financing ids of the large US carriers, with their names. */
        val LARGE_CARRIERS = mapOf("ATT" to "AT&T", "TMO" to "T-Mobile", "VZW" to "Verizon")
    }
}
