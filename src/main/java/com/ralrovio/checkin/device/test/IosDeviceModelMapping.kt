/*
 * Mirrors the Android mappings for the iOS tester classes and reuses convertDeviceModel, so every
 * pair except device status maps field to field by serial name. Unlike the Android side, basic
 * info converts both ways with no renaming. Parts verification has no per-platform subtype and
 * also maps both ways.
 */
package com.ralrovio.checkin.device.test

import com.adcentral.client.model.device.DeviceAccountLocksInfo as GraphAccountLocksInfo
import com.adcentral.client.model.device.DeviceBasicInfo as GraphBasicInfo
import com.adcentral.client.model.device.DeviceBatteryStatusInfo as GraphBatteryStatusInfo
import com.adcentral.client.model.device.DeviceCapabilitiesInfo as GraphCapabilitiesInfo
import com.adcentral.client.model.device.DeviceExternalDiagnosticsInfo as GraphExternalDiagnosticsInfo
import com.adcentral.client.model.device.DeviceInternalDiagnosticsInfo as GraphInternalDiagnosticsInfo
import com.adcentral.client.model.device.DevicePartsVerificationInfo as GraphPartsVerificationInfo
import com.adcentral.client.model.device.DeviceStatusInfo as GraphStatusInfo
import com.ralrovio.checkin.device.convertDeviceModel
import com.ralrovio.iosdevicetester.ActivationState
import com.ralrovio.iosdevicetester.DeviceAccountLocksInfo
import com.ralrovio.iosdevicetester.DeviceBasicInfo
import com.ralrovio.iosdevicetester.DeviceBatteryStatusInfo
import com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DevicePartsVerificationInfo
import com.ralrovio.iosdevicetester.DeviceStatusInfo

// iOS tester results to the server's device model and back.
fun DeviceBasicInfo.IOS.toGraphModel(): GraphBasicInfo = convertDeviceModel(this)
/**
 * Same rule as on Android: the activation state travels as its enum name, and null stays null.
 */
fun DeviceStatusInfo.IOS.toGraphModel(): GraphStatusInfo = GraphStatusInfo(activationState?.name)
fun DeviceBatteryStatusInfo.IOS.toGraphModel(): GraphBatteryStatusInfo = convertDeviceModel(this)
fun DeviceAccountLocksInfo.IOS.toGraphModel(): GraphAccountLocksInfo = convertDeviceModel(this)
fun DeviceInternalDiagnosticsInfo.IOS.toGraphModel(): GraphInternalDiagnosticsInfo = convertDeviceModel(this)
fun DeviceCapabilitiesInfo.IOS.toGraphModel(): GraphCapabilitiesInfo = convertDeviceModel(this)
/**
 * Parts verification is converted as the one shared class, not a per-platform subtype.
 */
fun DevicePartsVerificationInfo.toGraphModel(): GraphPartsVerificationInfo = convertDeviceModel(this)
/**
 * External diagnostics map only toward the server; no reverse mapping is defined here.
 */
fun DeviceExternalDiagnosticsInfo.IOS.toGraphModel(): GraphExternalDiagnosticsInfo = convertDeviceModel(this)

/**
 * Server fields that the iOS class lacks are dropped, and missing fields with defaults take those
 * defaults.
 */
fun GraphBasicInfo.toIOSDataRepository(): DeviceBasicInfo.IOS = convertDeviceModel(this)
fun GraphAccountLocksInfo.toIOSDataRepository(): DeviceAccountLocksInfo.IOS = convertDeviceModel(this)
fun GraphInternalDiagnosticsInfo.toIOSDataRepository(): DeviceInternalDiagnosticsInfo.IOS = convertDeviceModel(this)
fun GraphCapabilitiesInfo.toIOSDataRepository(): DeviceCapabilitiesInfo.IOS = convertDeviceModel(this)
fun GraphBatteryStatusInfo.toIOSDataRepository(): DeviceBatteryStatusInfo.IOS = convertDeviceModel(this)
/**
 * valueOf throws for a state name that ActivationState does not have, which stops the whole
 * conversion.
 */
fun GraphStatusInfo.toIOSDataRepository(): DeviceStatusInfo.IOS =
    DeviceStatusInfo.IOS(activationState?.let { ActivationState.valueOf(it) })
fun GraphPartsVerificationInfo.toIOSDataRepository(): DevicePartsVerificationInfo = convertDeviceModel(this)
