// Stands in for the GSM (IMEI check) client library's model.
package com.ralrovio.gsm.client

import kotlinx.serialization.Serializable

@Serializable
data class ImeiHistory(
    val imei: String = "",
    val status: String = "",
    val date: String = "",
)
