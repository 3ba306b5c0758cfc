// Stands in for the GSM (IMEI check) client's model.
package com.ralrovio.gsm.client

/** What the GSM service knows of an IMEI: the device and its blacklist standing. */
data class GsmV2ContentResponse(
    val deviceId: String? = null,
    val brandName: String = "",
    val marketingName: String = "",
    val modelName: String = "",
    val blacklistStatus: String = "",
    val greylistStatus: String = "",
    val imeiHistory: List<ImeiHistory> = emptyList(),
)
