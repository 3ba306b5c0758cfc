/*
 * Converts between the device tester's result classes and the server's device model by encoding
 * the value to a JSON tree and decoding that tree as the other type. Fields therefore match by
 * serial name, not by type. Each mapping is a thin extension over convertDeviceModel, except for
 * Android basic info and device status, which need manual steps. Because of the Json settings,
 * fields found on only one side are dropped, a null or unknown enum value for a non-null target
 * field takes the target's default, and defaults are written out. Both types must be serializable,
 * and decoding throws when a target field without a default is absent from the source. The Json is
 * @PublishedApi internal because a public inline function reads it.
 */
package com.ralrovio.checkin.device

import com.adcentral.client.model.device.DeviceAccountLocksInfo as GraphAccountLocksInfo
import com.adcentral.client.model.device.DeviceBasicInfo as GraphBasicInfo
import com.adcentral.client.model.device.DeviceBatteryStatusInfo as GraphBatteryStatusInfo
import com.adcentral.client.model.device.DeviceCapabilitiesInfo as GraphCapabilitiesInfo
import com.adcentral.client.model.device.DeviceExternalDiagnosticsInfo as GraphExternalDiagnosticsInfo
import com.adcentral.client.model.device.DeviceInternalDiagnosticsInfo as GraphInternalDiagnosticsInfo
import com.adcentral.client.model.device.DeviceStatusInfo as GraphStatusInfo
import com.ralrovio.iosdevicetester.ActivationState
import com.ralrovio.iosdevicetester.DeviceAccountLocksInfo
import com.ralrovio.iosdevicetester.DeviceBasicInfo
import com.ralrovio.iosdevicetester.DeviceBatteryStatusInfo
import com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceStatusInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

/** Tester results and the server's device model share their field names; results travel by name. */
@PublishedApi
internal val deviceModelJson = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true }

/** Copies the fields that [A] and [B] have in common. */
inline fun <reified A, reified B> convertDeviceModel(value: A): B =
    deviceModelJson.decodeFromJsonElement(deviceModelJson.encodeToJsonElement(value))

// Android tester results to the server's device model and back.
/** The Android tester names the device id and colour uuid and color; the server model udid and enclosureColor. */
fun DeviceBasicInfo.Android.toGraphModel(): GraphBasicInfo =
    convertDeviceModel<DeviceBasicInfo.Android, GraphBasicInfo>(this).copy(udid = uuid, enclosureColor = color)
/**
 * Status is rebuilt by hand: the activation state enum is sent as its name, and null stays null.
 */
fun DeviceStatusInfo.Android.toGraphModel(): GraphStatusInfo = GraphStatusInfo(activationState?.name)
/**
 * Battery, locks, diagnostics and capabilities copy field by field through the shared JSON round
 * trip.
 */
fun DeviceBatteryStatusInfo.Android.toGraphModel(): GraphBatteryStatusInfo = convertDeviceModel(this)
fun DeviceAccountLocksInfo.Android.toGraphModel(): GraphAccountLocksInfo = convertDeviceModel(this)
fun DeviceInternalDiagnosticsInfo.Android.toGraphModel(): GraphInternalDiagnosticsInfo = convertDeviceModel(this)
fun DeviceCapabilitiesInfo.Android.toGraphModel(): GraphCapabilitiesInfo = convertDeviceModel(this)
fun DeviceExternalDiagnosticsInfo.Android.toGraphModel(): GraphExternalDiagnosticsInfo = convertDeviceModel(this)

/**
 * The reverse direction drops server fields that the Android classes lack, under the same Json
 * settings.
 */
fun GraphInternalDiagnosticsInfo.toAndroidDataRepository(): DeviceInternalDiagnosticsInfo.Android = convertDeviceModel(this)
fun GraphCapabilitiesInfo.toAndroidDataRepository(): DeviceCapabilitiesInfo.Android = convertDeviceModel(this)
fun GraphAccountLocksInfo.toAndroidDataRepository(): DeviceAccountLocksInfo.Android = convertDeviceModel(this)
fun GraphBatteryStatusInfo.toAndroidDataRepository(): DeviceBatteryStatusInfo.Android = convertDeviceModel(this)
/**
 * valueOf throws IllegalArgumentException for a name that the tester's ActivationState lacks, so
 * such a server value fails the whole conversion.
 */
fun GraphStatusInfo.toAndroidDataRepository(): DeviceStatusInfo.Android =
    DeviceStatusInfo.Android(activationState?.let { ActivationState.valueOf(it) })
