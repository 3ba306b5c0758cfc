// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import kotlinx.serialization.Serializable

@Serializable
enum class ExternalDiagnosticTestResult {
    PASS, WARNING, NOT_APPLY, COMING_SOON;

    /** A check that passed, or that this device cannot or does not yet run. */
    fun isSuccess(): Boolean = this == PASS || this == NOT_APPLY || this == COMING_SOON
}
