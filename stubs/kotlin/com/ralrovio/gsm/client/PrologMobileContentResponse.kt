// Stands in for the GSM (IMEI check) client's model.
package com.ralrovio.gsm.client

import kotlinx.serialization.Serializable

/** What the Prolog service knows of an IMEI: the device, its carrier and whether it is financed. */
@Serializable
data class PrologMobileContentResponse(
    val number: String? = null,
    val model: String? = null,
    val color: String? = null,
    val memory: String? = null,
    val carrier: String? = null,
    val simLock: String? = null,
    /** The carrier that finances the device; null when it is not financed. */
    val financedId: String? = null,
)
