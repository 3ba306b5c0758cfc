// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import kotlinx.serialization.Serializable

@Serializable
enum class IosPartVerificationResult {
    ORIGINAL, DAMAGED, REPLACED, NOT_APPLY, COMING_SOON;

    /** An original part, or one that this device cannot or does not yet verify. */
    fun isSuccess(): Boolean = this == ORIGINAL || this == NOT_APPLY || this == COMING_SOON
}
