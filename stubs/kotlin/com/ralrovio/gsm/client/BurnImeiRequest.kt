// Stands in for the GSM (IMEI check) client's model.
package com.ralrovio.gsm.client

/** Marks a device's IMEI or serial number as used by a trade-in campaign. */
data class BurnImeiRequest(
    val imeiOrSerialNumber: String,
    val marketingName: String,
    val brand: String,
    val acceptedPrice: Double,
    val superValue: Double,
    val storeName: String,
    val storeCity: String?,
    val storeState: String?,
)
