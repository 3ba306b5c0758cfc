// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

import kotlinx.serialization.Serializable

@Serializable
sealed class DeviceTest {
    abstract val id: Int
    abstract val deviceType: DeviceTypes
    abstract val deviceBasicInfo: DeviceBasicInfo

    @Serializable
    data class Android(
        override val id: Int = 0,
        override val deviceType: DeviceTypes = DeviceTypes.SMARTPHONE,
        override val deviceBasicInfo: DeviceBasicInfo = DeviceBasicInfo(),
        val deviceCapabilitiesInfo: DeviceCapabilitiesInfo = DeviceCapabilitiesInfo(),
    ) : DeviceTest()

    @Serializable
    data class IOS(
        override val id: Int = 0,
        override val deviceType: DeviceTypes = DeviceTypes.SMARTPHONE,
        override val deviceBasicInfo: DeviceBasicInfo = DeviceBasicInfo(),
        val deviceCapabilitiesInfo: DeviceCapabilitiesInfo = DeviceCapabilitiesInfo(),
    ) : DeviceTest()

    @Serializable
    data class Manual(
        override val id: Int = 0,
        override val deviceType: DeviceTypes = DeviceTypes.SMARTPHONE,
        override val deviceBasicInfo: DeviceBasicInfo = DeviceBasicInfo(),
    ) : DeviceTest()
}
