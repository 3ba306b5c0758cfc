// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceExternalDiagnosticsInfo(
    val touchscreen: String? = null,
    val volumeUp: String? = null,
    val volumeDown: String? = null,
    val powerButton: String? = null,
    val homeButton: String? = null,
    val ringerOn: String? = null,
    val ringerOff: String? = null,
    val audioJack: String? = null,
    val proximity: String? = null,
    val gps: String? = null,
    val faceId: String? = null,
    val faceUnlock: String? = null,
    val touchId: String? = null,
    val fingerprint: String? = null,
    val actionButton: String? = null,
    val lateralButton: String? = null,
)
