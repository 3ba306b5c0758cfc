/*
 * Builds the capability repository and reads the stored diagnostics, then starts the Android
 * external diagnostic test.
 */
package com.ralrovio.tradeins.test

import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.device.toAndroidDataRepository
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo

internal suspend fun TestThisDeviceScreenModel.runAndroidExternalDiagnostics(test: DeviceTest.Android) {
    val capabilities = test.deviceCapabilitiesInfo.toAndroidDataRepository()
    // The safe cast gives null when the stored diagnostics are missing or are not the Android
    // variant.
    val diagnostics = state.value.externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.Android
    getAndroidExternalDiagnosticTest(test, capabilities, diagnostics)
}
