// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import kotlinx.serialization.Serializable

@Serializable
data class IosDeviceCosmeticTestsInfo(
    val screen: IosCosmeticTestResult?,
    val frame: IosCosmeticTestResult?,
    val camera: IosCosmeticTestResult?,
    val backScreen: IosCosmeticTestResult?,
) {
    /** The worst area once all four are graded; null while any area is not graded. */
    val status: IosCosmeticTestResult?
        get() = listOf(screen, frame, camera, backScreen)
            .takeIf { results -> results.all { it != null } }
            ?.maxBy { it!!.ordinal }
}
