// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import kotlinx.serialization.Serializable

@Serializable
sealed class DeviceStatusInfo {
    @Serializable
    data class IOS(val activationState: ActivationState? = ActivationState.ACTIVATED) : DeviceStatusInfo()

    @Serializable
    data class Android(val activationState: ActivationState? = ActivationState.ACTIVATED) : DeviceStatusInfo()
}
