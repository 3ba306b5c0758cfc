// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceBatteryStatusInfo(
    val batteryLevel: Int? = null,
    val batteryHealth: Int? = null,
    val chargeMode: Boolean? = null,
    val chargeTimes: Int? = null,
    val temperature: Double? = null,
)
