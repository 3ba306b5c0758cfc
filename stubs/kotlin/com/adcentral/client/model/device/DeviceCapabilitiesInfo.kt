// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCapabilitiesInfo(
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
)
