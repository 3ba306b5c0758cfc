// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.device

import com.adcentral.client.model.checkin.CheckinFeatureTypes
import kotlinx.serialization.Serializable

/** A device's test as the server keeps it, with what each kind of test found. */
@Serializable
sealed class DeviceTest {
    abstract val id: Int
    abstract val storeId: Int
    abstract val uuid: String
    abstract val featureType: CheckinFeatureTypes
    abstract val deviceType: DeviceTypes
    abstract val testType: DeviceTestTypes
    abstract val deviceInternalIssues: Int
    abstract val totalEmptyKeys: Int
    abstract val deviceBasicInfo: DeviceBasicInfo

    @Serializable
    data class Android(
        override val id: Int = 0,
        override val storeId: Int = 0,
        override val uuid: String = "",
        override val featureType: CheckinFeatureTypes = CheckinFeatureTypes.BUYBACK,
        override val deviceType: DeviceTypes = DeviceTypes.SMARTPHONE,
        override val deviceInternalIssues: Int = 0,
        override val totalEmptyKeys: Int = 0,
        override val deviceBasicInfo: DeviceBasicInfo = DeviceBasicInfo(),
        val deviceStatusInfo: DeviceStatusInfo = DeviceStatusInfo(),
        val deviceBatteryStatusInfo: DeviceBatteryStatusInfo = DeviceBatteryStatusInfo(),
        val deviceAccountLocksInfo: DeviceAccountLocksInfo = DeviceAccountLocksInfo(),
        val deviceInternalDiagnosticsInfo: DeviceInternalDiagnosticsInfo = DeviceInternalDiagnosticsInfo(),
        val deviceCapabilitiesInfo: DeviceCapabilitiesInfo = DeviceCapabilitiesInfo(),
        val deviceExternalDiagnosticsInfo: DeviceExternalDiagnosticsInfo = DeviceExternalDiagnosticsInfo(),
    ) : DeviceTest() {
        override val testType: DeviceTestTypes get() = DeviceTestTypes.ANDROID
    }

    @Serializable
    data class IOS(
        override val id: Int = 0,
        override val storeId: Int = 0,
        override val uuid: String = "",
        override val featureType: CheckinFeatureTypes = CheckinFeatureTypes.BUYBACK,
        override val deviceType: DeviceTypes = DeviceTypes.SMARTPHONE,
        override val deviceInternalIssues: Int = 0,
        override val totalEmptyKeys: Int = 0,
        override val deviceBasicInfo: DeviceBasicInfo = DeviceBasicInfo(),
        val deviceStatusInfo: DeviceStatusInfo = DeviceStatusInfo(),
        val deviceBatteryStatusInfo: DeviceBatteryStatusInfo = DeviceBatteryStatusInfo(),
        val deviceAccountLocksInfo: DeviceAccountLocksInfo = DeviceAccountLocksInfo(),
        val deviceInternalDiagnosticsInfo: DeviceInternalDiagnosticsInfo = DeviceInternalDiagnosticsInfo(),
        val deviceCapabilitiesInfo: DeviceCapabilitiesInfo = DeviceCapabilitiesInfo(),
        val devicePartsVerificationInfo: DevicePartsVerificationInfo = DevicePartsVerificationInfo(),
        val deviceOptionsInfo: DeviceOptionsInfo = DeviceOptionsInfo(),
        val deviceExternalDiagnosticsInfo: DeviceExternalDiagnosticsInfo = DeviceExternalDiagnosticsInfo(),
    ) : DeviceTest() {
        override val testType: DeviceTestTypes get() = DeviceTestTypes.IOS

        companion object {
            /** A test built as the iOS read builds it: errors and emptyKeys are deviceInternalIssues and totalEmptyKeys. */
            operator fun invoke(
                id: Int,
                storeId: Int,
                uuid: String,
                deviceType: DeviceTypes,
                errors: Int,
                emptyKeys: Int,
                deviceBasicInfo: DeviceBasicInfo,
                deviceStatusInfo: DeviceStatusInfo,
                deviceBatteryStatusInfo: DeviceBatteryStatusInfo,
                deviceAccountLocksInfo: DeviceAccountLocksInfo,
                deviceInternalDiagnosticsInfo: DeviceInternalDiagnosticsInfo,
                deviceCapabilitiesInfo: DeviceCapabilitiesInfo,
                devicePartsVerificationInfo: DevicePartsVerificationInfo,
                deviceOptionsInfo: DeviceOptionsInfo,
            ) = IOS(
                id = id, storeId = storeId, uuid = uuid, deviceType = deviceType, deviceInternalIssues = errors,
                totalEmptyKeys = emptyKeys, deviceBasicInfo = deviceBasicInfo, deviceStatusInfo = deviceStatusInfo,
                deviceBatteryStatusInfo = deviceBatteryStatusInfo, deviceAccountLocksInfo = deviceAccountLocksInfo,
                deviceInternalDiagnosticsInfo = deviceInternalDiagnosticsInfo, deviceCapabilitiesInfo = deviceCapabilitiesInfo,
                devicePartsVerificationInfo = devicePartsVerificationInfo, deviceOptionsInfo = deviceOptionsInfo,
            )
        }
    }

    @Serializable
    data class Manual(
        override val id: Int = 0,
        override val storeId: Int = 0,
        override val uuid: String = "",
        override val featureType: CheckinFeatureTypes = CheckinFeatureTypes.BUYBACK,
        override val deviceType: DeviceTypes = DeviceTypes.SMARTPHONE,
        override val deviceInternalIssues: Int = 0,
        override val totalEmptyKeys: Int = 0,
        override val deviceBasicInfo: DeviceBasicInfo = DeviceBasicInfo(),
    ) : DeviceTest() {
        override val testType: DeviceTestTypes get() = DeviceTestTypes.MANUAL
    }
}
