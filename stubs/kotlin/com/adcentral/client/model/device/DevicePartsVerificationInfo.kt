// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

import kotlinx.serialization.Serializable

@Serializable
data class DevicePartsVerificationInfo(
    val screen: String? = null,
    val battery: String? = null,
    val frontCamera: String? = null,
    val backCamera: String? = null,
    val fingerPrint: String? = null,
)
