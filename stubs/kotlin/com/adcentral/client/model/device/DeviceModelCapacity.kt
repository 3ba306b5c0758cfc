// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

data class DeviceModelCapacity(
    val id: Int = 0,
    val capacity: Int = 0,
)
