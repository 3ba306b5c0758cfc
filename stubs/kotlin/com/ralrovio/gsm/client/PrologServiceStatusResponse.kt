// Stands in for the GSM (IMEI check) client's model.
package com.ralrovio.gsm.client

data class PrologServiceStatusResponse(
    val alive: Boolean = false,
)
