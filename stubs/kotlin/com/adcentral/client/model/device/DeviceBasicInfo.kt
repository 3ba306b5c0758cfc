// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceBasicInfo(
    val udid: String? = null,
    val imei: String? = null,
    val imei2: String? = null,
    val serialNumber: String? = null,
    val brand: String? = null,
    val modelName: String? = null,
    val modelNumber: String? = null,
    val variant: String? = null,
    val osVersion: String? = null,
    val memory: Int? = null,
    val enclosureColor: String? = null,
    val carrier: String? = null,
    val carrier2: String? = null,
    val carrierLockStatus: String? = null,
    val bands: String? = null,
    val salesRegion: String? = null,
)
