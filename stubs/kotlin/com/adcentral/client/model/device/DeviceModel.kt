// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceModel(
    val id: Int = 0,
    val name: String = "",
    val brandId: Int = 0,
    val type: DeviceTypes = DeviceTypes.SMARTPHONE,
    val sortOrder: Int? = null,
)
