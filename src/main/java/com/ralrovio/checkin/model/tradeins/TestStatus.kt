/*
 * Builds a trade-in's label lines for iOS or Android. Each public function reduces its platform's
 * results to a battery text, a lock flag and a diagnostics score. `testStatus` then joins these
 * with the trade-in's IMEI status into an ordered map. The Diagnostics line appears only when
 * `showDiagnostics` is true and results exist. The other four lines are always present, with N/A
 * for missing data.
 */
package com.ralrovio.checkin.model.tradeins

import com.adcentral.client.model.tradeins.BuyBack
import com.ralrovio.checkin.model.android.AndroidTestInfo
import com.ralrovio.checkin.model.device.IosDeviceTestInfo
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo

/** What a trade-in's iOS test found, one line each, as the labels print it. */
fun BuyBack.getTestStatus(
    testInfo: IosDeviceTestInfo,
    externalDiagnosticsInfo: DeviceExternalDiagnosticsInfo.IOS?,
    cosmeticTest: IosDeviceCosmeticTestsInfo?,
    showDiagnostics: Boolean,
): Map<String, String> = testStatus(
    battery = testInfo.batteryStatusInfo.batteryHealth?.let { "$it%" },
    locked = testInfo.accountLocksInfo.status,
    diagnostics = externalDiagnosticsInfo?.let { "${it.totalSuccessTests}/${it.totalTests}" }.takeIf { showDiagnostics },
    cosmeticTest = cosmeticTest,
)

/** What a trade-in's Android test found, one line each, as the labels print it. */
fun BuyBack.getAndroidTestStatus(
    androidTestInfo: AndroidTestInfo,
    externalDiagnosticsInfo: DeviceExternalDiagnosticsInfo.Android?,
    cosmeticTest: IosDeviceCosmeticTestsInfo?,
    showDiagnostics: Boolean,
): Map<String, String> = testStatus(
    battery = androidTestInfo.batteryStatusInfo.health.name,
    locked = androidTestInfo.accountLocksInfo.status,
    diagnostics = externalDiagnosticsInfo?.run {
        // Nine Android checks form a fixed list, and the score counts successes over the list
        // size, so seven passes read 7/9. `takeIf` drops the score when `showDiagnostics` is
        // false, even if results exist.
        listOf(touchscreen, fingerprint, proximity, volumeUp, volumeDown, powerButton, gps, audioJack, lateralButton)
            .let { results -> "${results.count { it.isSuccess() }}/${results.size}" }
    }.takeIf { showDiagnostics },
    cosmeticTest = cosmeticTest,
)

/**
 * `listOfNotNull` drops a null Diagnostics pair, and `toMap` keeps insertion order, so lines print
 * as IMEI, Battery, Locks, Diagnostics, Cosmetic. A null lock flag prints Unlocked, the same as
 * false. An iOS battery health of 87 becomes 87%.
 */
private fun BuyBack.testStatus(battery: String?, locked: Boolean?, diagnostics: String?, cosmeticTest: IosDeviceCosmeticTestsInfo?) =
    listOfNotNull(
        "IMEI" to (imeiStatus ?: "N/A"),
        "Battery" to (battery ?: "N/A"),
        "Locks" to if (locked == true) "Locked" else "Unlocked",
        diagnostics?.let { "Diagnostics" to it },
        "Cosmetic" to (cosmeticTest?.status?.name ?: "N/A"),
    ).toMap()
