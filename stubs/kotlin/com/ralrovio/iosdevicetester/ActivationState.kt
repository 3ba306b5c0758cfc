// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import kotlinx.serialization.Serializable

@Serializable
enum class ActivationState {
    ACTIVATED, UNACTIVATED, DEACTIVATED;

    companion object {
        fun fromString(state: String): ActivationState = entries.firstOrNull { it.name.equals(state, ignoreCase = true) } ?: UNACTIVATED
    }
}
