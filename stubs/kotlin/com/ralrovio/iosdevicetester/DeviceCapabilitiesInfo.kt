// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import kotlinx.serialization.Serializable

/** The hardware a device has; null means unknown. */
@Serializable
sealed class DeviceCapabilitiesInfo {
    @Serializable
    data class IOS(
        val hasTelephony: Boolean? = null,
        val hasFrontIRCamera: Boolean? = null,
        val hasFrontIRProjector: Boolean? = null,
        val hasFrontCamera: Boolean? = null,
        val hasBackCamera: Boolean? = null,
        val hasAccelGyro: Boolean? = null,
        val hasBattery: Boolean? = null,
        val hasTristar: Boolean? = null,
        val hasAmbientLightSensor: Boolean? = null,
        val has3DTouch: Boolean? = null,
        val hasNFC: Boolean? = null,
        val hasTelephotoCamera: Boolean? = null,
        val hasUltraWideCamera: Boolean? = null,
        val hasScreen: Boolean? = null,
        val hasMic: Boolean? = null,
        val hasRingerSwitch: Boolean? = null,
        val hasActionButton: Boolean? = null,
        val hasCaptureButton: Boolean? = null,
        val hasHomeButton: Boolean? = null,
        val hasAudioJack: Boolean? = null,
        val hasTouchID: Boolean? = null,
        val hasFaceID: Boolean? = null,
        val hasProximitySensor: Boolean? = null,
        val hasMagneticSensor: Boolean? = null,
        val hasVolumeButtons: Boolean? = null,
        val osNotSupported: Boolean? = null,
    ) : DeviceCapabilitiesInfo()

    @Serializable
    data class Android(
        val hasTelephony: Boolean? = null,
        val hasFrontCamera: Boolean? = null,
        val hasBackCamera: Boolean? = null,
        val hasAccelGyro: Boolean? = null,
        val hasAmbientLightSensor: Boolean? = null,
        val has3DTouch: Boolean? = null,
        val hasNFC: Boolean? = null,
    ) : DeviceCapabilitiesInfo()
}
