// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import kotlinx.serialization.Serializable

/** Cosmetic results, worst last within each scale: the standard scale, then the ECO scale. */
@Serializable
enum class IosCosmeticTestResult {
    NO_DAMAGE, SMALL_DAMAGE, EXCESSIVE_DAMAGE,
    COMME_NUOVO, NO_GRAFFI, GRAFFI_1, GRAFFI_2, INCISIONI_1, INCISIONI_2
}
