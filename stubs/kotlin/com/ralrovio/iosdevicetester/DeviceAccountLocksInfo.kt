// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import kotlinx.serialization.Serializable

/** Account locks on the device; status is true while any lock is on. */
@Serializable
sealed class DeviceAccountLocksInfo {
    @Serializable
    data class IOS(
        val passcodeRequireDeviceLocked: Boolean? = false,
        val passcode: Boolean? = false,
        val MDM: Boolean? = false,
        val activationLock: Boolean? = false,
        val iCloud: Boolean? = false,
        val FMIP: Boolean? = false,
        val profileInstalled: Boolean? = false,
    ) : DeviceAccountLocksInfo() {
        val status: Boolean? get() = listOf(passcode, MDM, activationLock, iCloud, FMIP).any { it == true }
    }

    @Serializable
    data class Android(
        val passcode: Boolean? = false,
        val google: Boolean? = false,
    ) : DeviceAccountLocksInfo() {
        val status: Boolean get() = passcode == true || google == true
    }
}
