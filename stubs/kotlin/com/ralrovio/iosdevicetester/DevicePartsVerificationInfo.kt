// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import com.ralrovio.iosdevicetester.IosPartVerificationResult.ORIGINAL
import kotlinx.serialization.Serializable

/** Whether each part is the one the device left the factory with. */
@Serializable
data class DevicePartsVerificationInfo(
    val backCamera: IosPartVerificationResult = ORIGINAL,
    val frontCamera: IosPartVerificationResult = ORIGINAL,
    val battery: IosPartVerificationResult? = ORIGINAL,
    val fingerPrint: IosPartVerificationResult = ORIGINAL,
    val screen: IosPartVerificationResult = ORIGINAL,
)
