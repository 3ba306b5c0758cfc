// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceBrand(
    val id: Int = 0,
    val name: String = "",
)
