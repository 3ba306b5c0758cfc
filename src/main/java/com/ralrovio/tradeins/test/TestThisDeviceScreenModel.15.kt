package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DevicePartsVerificationInfo
import com.ralrovio.iosdevicetester.ExternalDiagnosticTestResult
import com.ralrovio.iosdevicetester.InternalDiagnosticTestResult
import com.ralrovio.iosdevicetester.IosPartVerificationResult
import kotlinx.coroutines.flow.update

/**
 * Holds the trade-in test screen state and turns raw diagnostic results into what the screen
 * shows, filtered by the device's capabilities.
 */
class TestThisDeviceScreenModel : StateScreenModel<TestThisDeviceScreenModel.State>(State()) {

    /**
     * When the capabilities are null, every capability-gated entry becomes NOT_APPLY. Only
     * powerButton and gps keep their own rules.
     */
    private fun DeviceExternalDiagnosticsInfo.IOS.toPresentation(
        deviceCapabilitiesInfo: DeviceCapabilitiesInfo.IOS?,
    ): DeviceExternalDiagnosticsInfo.IOS {
        val powerButton = powerButton
        // GPS is gated by the state flag, not by capabilities. When the flag is off, it drops out
        // of the totals as COMING_SOON.
        val gps = if (state.value.useGpsForIos) gps else ExternalDiagnosticTestResult.COMING_SOON
        val touchscreen = if (deviceCapabilitiesInfo?.hasScreen == true) touchscreen else ExternalDiagnosticTestResult.NOT_APPLY
        // Mic, hall effect and accel/gyro never show the measured value. A capable device gets
        // COMING_SOON, which keeps them out of both counts.
        val mic = if (deviceCapabilitiesInfo?.hasMic == true) ExternalDiagnosticTestResult.COMING_SOON else ExternalDiagnosticTestResult.NOT_APPLY
        val ringerOn = if (deviceCapabilitiesInfo?.hasRingerSwitch == true) ringerOn else ExternalDiagnosticTestResult.NOT_APPLY
        val ringerOff = if (deviceCapabilitiesInfo?.hasRingerSwitch == true) ringerOff else ExternalDiagnosticTestResult.NOT_APPLY
        val actionButton = if (deviceCapabilitiesInfo?.hasActionButton == true) actionButton else ExternalDiagnosticTestResult.NOT_APPLY
        val captureButton = if (deviceCapabilitiesInfo?.hasCaptureButton == true) captureButton else ExternalDiagnosticTestResult.NOT_APPLY
        val homeButton = if (deviceCapabilitiesInfo?.hasHomeButton == true) homeButton else ExternalDiagnosticTestResult.NOT_APPLY
        val audioJack = if (deviceCapabilitiesInfo?.hasAudioJack == true) audioJack else ExternalDiagnosticTestResult.NOT_APPLY
        val touchId = if (deviceCapabilitiesInfo?.hasTouchID == true) touchId else ExternalDiagnosticTestResult.NOT_APPLY
        val faceId = if (deviceCapabilitiesInfo?.hasFaceID == true) faceId else ExternalDiagnosticTestResult.NOT_APPLY
        val proximity = if (deviceCapabilitiesInfo?.hasProximitySensor == true) proximity else ExternalDiagnosticTestResult.NOT_APPLY
        val hallEffect = if (deviceCapabilitiesInfo?.hasMagneticSensor == true) ExternalDiagnosticTestResult.COMING_SOON else ExternalDiagnosticTestResult.NOT_APPLY
        val volumeUp = if (deviceCapabilitiesInfo?.hasVolumeButtons == true) volumeUp else ExternalDiagnosticTestResult.NOT_APPLY
        val volumeDown = if (deviceCapabilitiesInfo?.hasVolumeButtons == true) volumeDown else ExternalDiagnosticTestResult.NOT_APPLY
        val accelGyro = if (deviceCapabilitiesInfo?.hasAccelGyro == true) ExternalDiagnosticTestResult.COMING_SOON else ExternalDiagnosticTestResult.NOT_APPLY
        val tests = listOf(
            ringerOn,
            ringerOff,
            actionButton,
            captureButton,
            volumeUp,
            volumeDown,
            homeButton,
            powerButton,
            touchscreen,
            proximity,
            audioJack,
            faceId,
            touchId,
            mic,
            accelGyro,
            hallEffect,
            gps
        )
        // Only results that could actually run count towards the total. For example, with 9
        // entries that are NOT_APPLY or COMING_SOON and 8 others, 6 of which are PASS, the screen
        // gets 6 of 8.
        val totalTests = tests.filter { it != ExternalDiagnosticTestResult.NOT_APPLY && it != ExternalDiagnosticTestResult.COMING_SOON }.size
        val totalSuccessTests = tests.filter { it == ExternalDiagnosticTestResult.PASS }.size
        return DeviceExternalDiagnosticsInfo.IOS(
            totalTests = totalTests,
            totalSuccessTests = totalSuccessTests,
            ringerOn = ringerOn,
            ringerOff = ringerOff,
            actionButton = actionButton,
            captureButton = captureButton,
            homeButton = homeButton,
            powerButton = powerButton,
            touchscreen = touchscreen,
            proximity = proximity,
            audioJack = audioJack,
            gps = gps,
            faceId = faceId,
            touchId = touchId,
            mic = mic,
            accelGyro = accelGyro,
            hallEffect = hallEffect,
            volumeUp = volumeUp,
            volumeDown = volumeDown,
        )
    }

    private fun DevicePartsVerificationInfo.toPresentation(
        deviceCapabilitiesInfo: DeviceCapabilitiesInfo.IOS?,
    ): DevicePartsVerificationInfo {
        // Missing capability info counts as an unsupported OS.
        val osNotSupported = deviceCapabilitiesInfo?.osNotSupported ?: true

        val backCamera = if (deviceCapabilitiesInfo?.hasBackCamera == true) {
            if (!osNotSupported) backCamera
            else {
                // On an unsupported OS, a DAMAGED camera result still shows. Any other camera
                // result is replaced by COMING_SOON.
                if (backCamera == IosPartVerificationResult.DAMAGED) backCamera else IosPartVerificationResult.COMING_SOON
            }
        } else {
            IosPartVerificationResult.NOT_APPLY
        }
        val frontCamera = if (deviceCapabilitiesInfo?.hasFrontCamera == true) {
            if (!osNotSupported) frontCamera
            else {
                if (frontCamera == IosPartVerificationResult.DAMAGED) frontCamera else IosPartVerificationResult.COMING_SOON
            }
        } else {
            IosPartVerificationResult.NOT_APPLY
        }
        val battery = if (deviceCapabilitiesInfo?.hasBattery == true) {
            if (!osNotSupported) battery
            else {
                // Battery keeps any non-null result even on an unsupported OS. It becomes
                // COMING_SOON only when no result exists.
                battery ?: IosPartVerificationResult.COMING_SOON
            }
        } else {
            IosPartVerificationResult.NOT_APPLY
        }
        val screen = if (deviceCapabilitiesInfo?.hasScreen == true) {
            // Screen and fingerprint always show COMING_SOON on an unsupported OS, whatever was
            // measured.
            if (!osNotSupported) screen
            else IosPartVerificationResult.COMING_SOON
        } else {
            IosPartVerificationResult.NOT_APPLY
        }
        val fingerPrint = if (deviceCapabilitiesInfo?.hasTouchID == true) {
            if (!osNotSupported) fingerPrint
            else IosPartVerificationResult.COMING_SOON
        } else {
            IosPartVerificationResult.NOT_APPLY
        }
        return DevicePartsVerificationInfo(
            backCamera = backCamera,
            frontCamera = frontCamera,
            battery = battery,
            fingerPrint = fingerPrint,
            screen = screen,
        )
    }

    private fun DeviceExternalDiagnosticsInfo.Android.testsPassed(): Boolean {
        fun ExternalDiagnosticTestResult.isSuccess(): Boolean {
            // NOT_APPLY and COMING_SOON count as success, so absent or unavailable tests never
            // fail the device.
            return this == ExternalDiagnosticTestResult.PASS || this == ExternalDiagnosticTestResult.NOT_APPLY || this == ExternalDiagnosticTestResult.COMING_SOON
        }

        val standardTests = mutableListOf(
            touchscreen,
            fingerprint,
            proximity,
            volumeUp,
            volumeDown,
            powerButton,
        )
        // GPS and audio jack affect the outcome only when their flags are on.
        if (state.value.useGpsForAndroid) {
            standardTests += gps
        }
        if (state.value.useAudioJackForAndroid) {
            standardTests += audioJack
        }

        return standardTests.all { it.isSuccess() }
    }

    private fun DeviceInternalDiagnosticsInfo.Android.testsPassed(): Boolean {
        // Unlike the external check, COMING_SOON is not accepted here.
        fun InternalDiagnosticTestResult.isSuccess(): Boolean {
            return this == InternalDiagnosticTestResult.PASS || this == InternalDiagnosticTestResult.NOT_APPLY
        }

        // Camera, biometrics and multi-touch results are not part of this check.
        return listOf(
            bluetoothIC,
            wifiIC,
            accelGyroIC,
            ambientLightIC,
            nfcIC,
            gpsIC,
        ).all { it.isSuccess() }
    }

    private fun DeviceInternalDiagnosticsInfo.Android.toPresentation(
        deviceCapabilitiesInfo: DeviceCapabilitiesInfo.Android?
    ): DeviceInternalDiagnosticsInfo.Android {
        // Bluetooth, Wi-Fi and GPS pass through without any capability check.
        val bluetoothIC = bluetoothIC
        val wifiIC = wifiIC
        val gpsIC = gpsIC
        val frontCameraIC = if (deviceCapabilitiesInfo?.hasFrontCamera == true) frontCameraIC else InternalDiagnosticTestResult.NOT_APPLY
        val backCameraIC = if (deviceCapabilitiesInfo?.hasBackCamera == true) backCameraIC else InternalDiagnosticTestResult.NOT_APPLY
        val accelGyroIC = if (deviceCapabilitiesInfo?.hasAccelGyro == true) accelGyroIC else InternalDiagnosticTestResult.NOT_APPLY
        val ambientLightIC = if (deviceCapabilitiesInfo?.hasAmbientLightSensor == true) ambientLightIC else InternalDiagnosticTestResult.NOT_APPLY
        // Biometrics always shows NOT_APPLY, whatever the input holds.
        val biometricsIC = InternalDiagnosticTestResult.NOT_APPLY
        val multiTouchIC = if (deviceCapabilitiesInfo?.has3DTouch == true) multiTouchIC else InternalDiagnosticTestResult.NOT_APPLY
        val nfcIC = if (deviceCapabilitiesInfo?.hasNFC == true) nfcIC else InternalDiagnosticTestResult.NOT_APPLY

        return DeviceInternalDiagnosticsInfo.Android(
            bluetoothIC = bluetoothIC,
            wifiIC = wifiIC,
            gpsIC = gpsIC,
            frontCameraIC = frontCameraIC,
            backCameraIC = backCameraIC,
            accelGyroIC = accelGyroIC,
            ambientLightIC = ambientLightIC,
            biometricsIC = biometricsIC,
            nfcIC = nfcIC,
            multiTouchIC = multiTouchIC,
        )
    }

    fun setPrice(price: String) {
        // An unparseable price leaves the state untouched, including isPriceSet.
        val priceFloat = price.toFloatOrNull() ?: return
        mutableState.update {
            it.copy(
                offeredPrice = priceFloat,
                // Shortfall against the guaranteed price, never below zero
                priceDifference = (it.guaranteedPrice - priceFloat).coerceAtLeast(0f),
                isPriceSet = true,
            )
        }
    }
}
