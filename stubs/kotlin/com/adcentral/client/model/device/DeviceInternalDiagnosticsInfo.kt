// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInternalDiagnosticsInfo(
    val wifiIC: String? = null,
    val bluetoothIC: String? = null,
    val nfcIC: String? = null,
    val tristarIC: String? = null,
    val multiTouchIC: String? = null,
    val accelGyroIC: String? = null,
    val ambientLightIC: String? = null,
    val frontCameraIC: String? = null,
    val frontIRCameraIC: String? = null,
    val frontIRProjectorIC: String? = null,
    val backCameraIC: String? = null,
    val telephotoCameraIC: String? = null,
    val ultraWideCameraIC: String? = null,
    val totalTest: Int = 0,
    val totalPassed: Int = 0,
)
