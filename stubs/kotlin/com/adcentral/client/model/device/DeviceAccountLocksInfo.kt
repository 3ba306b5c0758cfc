// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

import kotlinx.serialization.Serializable

@Serializable
data class DeviceAccountLocksInfo(
    val activationLock: Boolean? = null,
    val FMIP: Boolean? = null,
    val iCloud: Boolean? = null,
    val google: Boolean? = null,
    val MDM: Boolean? = null,
    val passcode: Boolean? = null,
    val profileInstalled: Boolean? = null,
    val deviceLocked: Boolean? = null,
    val profiles: Int? = null,
)
