// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import com.ralrovio.iosdevicetester.ExternalDiagnosticTestResult.WARNING
import com.ralrovio.iosdevicetester.ExternalDiagnosticTestResult.PASS
import com.ralrovio.iosdevicetester.ExternalDiagnosticTestResult.NOT_APPLY
import kotlinx.serialization.Serializable

/** Checks the user runs on the device (keys, sensors); WARNING until a check passes. An event carries the checks it reports. */
@Serializable
sealed class DeviceExternalDiagnosticsInfo {
    @Serializable
    data class IOS(
        val touchscreen: ExternalDiagnosticTestResult = WARNING,
        val ringerOn: ExternalDiagnosticTestResult = WARNING,
        val ringerOff: ExternalDiagnosticTestResult = WARNING,
        val actionButton: ExternalDiagnosticTestResult = WARNING,
        val captureButton: ExternalDiagnosticTestResult = WARNING,
        val homeButton: ExternalDiagnosticTestResult = WARNING,
        val audioJack: ExternalDiagnosticTestResult = WARNING,
        val touchId: ExternalDiagnosticTestResult = WARNING,
        val faceId: ExternalDiagnosticTestResult = WARNING,
        val proximity: ExternalDiagnosticTestResult = WARNING,
        val volumeUp: ExternalDiagnosticTestResult = WARNING,
        val volumeDown: ExternalDiagnosticTestResult = WARNING,
        val powerButton: ExternalDiagnosticTestResult = WARNING,
        val gps: ExternalDiagnosticTestResult = WARNING,
        val mic: ExternalDiagnosticTestResult = WARNING,
        val accelGyro: ExternalDiagnosticTestResult = WARNING,
        val hallEffect: ExternalDiagnosticTestResult = WARNING,
        val wireless: ExternalDiagnosticTestResult = PASS,
        val totalTests: Int = 0,
        val totalSuccessTests: Int = 0,
    ) : DeviceExternalDiagnosticsInfo() {
        /** Marks the checks for hardware the device lacks as not applicable. */
        fun setCapabilities(caps: DeviceCapabilitiesInfo.IOS): IOS {
            fun ExternalDiagnosticTestResult.ifHas(has: Boolean?) = if (has == true) this else NOT_APPLY
            return copy(
                touchscreen = touchscreen.ifHas(caps.hasScreen),
                ringerOn = ringerOn.ifHas(caps.hasRingerSwitch),
                ringerOff = ringerOff.ifHas(caps.hasRingerSwitch),
                actionButton = actionButton.ifHas(caps.hasActionButton),
                captureButton = captureButton.ifHas(caps.hasCaptureButton),
                homeButton = homeButton.ifHas(caps.hasHomeButton),
                audioJack = audioJack.ifHas(caps.hasAudioJack),
                touchId = touchId.ifHas(caps.hasTouchID),
                faceId = faceId.ifHas(caps.hasFaceID),
                proximity = proximity.ifHas(caps.hasProximitySensor),
                volumeUp = volumeUp.ifHas(caps.hasVolumeButtons),
                volumeDown = volumeDown.ifHas(caps.hasVolumeButtons),
                mic = mic.ifHas(caps.hasMic),
                accelGyro = accelGyro.ifHas(caps.hasAccelGyro),
                hallEffect = hallEffect.ifHas(caps.hasMagneticSensor),
            )
        }
    }

    @Serializable
    data class Android(
        val touchscreen: ExternalDiagnosticTestResult = WARNING,
        val fingerprint: ExternalDiagnosticTestResult = WARNING,
        val proximity: ExternalDiagnosticTestResult = WARNING,
        val volumeUp: ExternalDiagnosticTestResult = WARNING,
        val volumeDown: ExternalDiagnosticTestResult = WARNING,
        val powerButton: ExternalDiagnosticTestResult = WARNING,
        val gps: ExternalDiagnosticTestResult = WARNING,
        val audioJack: ExternalDiagnosticTestResult = WARNING,
        val lateralButton: ExternalDiagnosticTestResult = WARNING,
    ) : DeviceExternalDiagnosticsInfo() {
        /** No Android capability gates a key or sensor check, so the checks stay as they are. */
        fun setCapabilities(caps: DeviceCapabilitiesInfo.Android): Android = this
    }
}
