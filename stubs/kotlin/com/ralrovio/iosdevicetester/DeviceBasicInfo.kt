// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import kotlinx.serialization.Serializable

/** What the device tells about itself. */
@Serializable
sealed class DeviceBasicInfo {
    @Serializable
    data class IOS(
        val udid: String? = null,
        val imei: String? = null,
        val serialNumber: String? = null,
        val modelName: String? = null,
        val modelNumber: String? = null,
        val brand: String? = "Apple",
        val memory: Int? = null,
        val enclosureColor: String? = null,
        val osVersion: String? = null,
    ) : DeviceBasicInfo()

    @Serializable
    data class Android(
        val uuid: String? = null,
        val imei: String? = null,
        val serialNumber: String? = null,
        val modelName: String? = null,
        val modelNumber: String? = null,
        val brand: String? = null,
        val memory: Int? = null,
        val color: String? = null,
    ) : DeviceBasicInfo()
}
