// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

/** The brand, model and capacity (as "128 GB") of a device model capacity. */
data class DeviceInfo(
    val brandName: String? = null,
    val modelName: String? = null,
    val capacity: String? = null,
)
