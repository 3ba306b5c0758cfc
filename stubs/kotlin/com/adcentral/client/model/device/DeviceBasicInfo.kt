// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceBasicInfo(
    val imei: String? = null,
    val serialNumber: String? = null,
    val modelName: String? = null,
    val enclosureColor: String? = null,
)
