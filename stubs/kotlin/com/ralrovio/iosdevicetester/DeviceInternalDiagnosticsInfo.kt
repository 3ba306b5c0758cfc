// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

import com.ralrovio.iosdevicetester.InternalDiagnosticTestResult.NOT_APPLY
import com.ralrovio.iosdevicetester.InternalDiagnosticTestResult.PASS
import kotlinx.serialization.Serializable

/** Chip-level checks the tester runs by itself. */
@Serializable
sealed class DeviceInternalDiagnosticsInfo {
    @Serializable
    data class IOS(
        val bluetoothIC: InternalDiagnosticTestResult = PASS,
        val wifiIC: InternalDiagnosticTestResult = PASS,
        val gpsIC: InternalDiagnosticTestResult = PASS,
        val frontCameraIC: InternalDiagnosticTestResult = PASS,
        val backCameraIC: InternalDiagnosticTestResult = PASS,
        val accelGyroIC: InternalDiagnosticTestResult = PASS,
        val tristarIC: InternalDiagnosticTestResult = PASS,
        val ambientLightIC: InternalDiagnosticTestResult = PASS,
        val biometricsIC: InternalDiagnosticTestResult = PASS,
        val multiTouchIC: InternalDiagnosticTestResult = PASS,
        val nfcIC: InternalDiagnosticTestResult = PASS,
        val frontIRCameraIC: InternalDiagnosticTestResult = PASS,
        val frontIRProjectorIC: InternalDiagnosticTestResult = PASS,
        val telephotoCameraIC: InternalDiagnosticTestResult = PASS,
        val ultraWideCameraIC: InternalDiagnosticTestResult = PASS,
    ) : DeviceInternalDiagnosticsInfo() {
        private val results get() = listOf(
            bluetoothIC, wifiIC, gpsIC, frontCameraIC, backCameraIC, accelGyroIC, tristarIC, ambientLightIC,
            biometricsIC, multiTouchIC, nfcIC, frontIRCameraIC, frontIRProjectorIC, telephotoCameraIC, ultraWideCameraIC,
        )

        /** Checks that apply to this device. */
        val totalTest: Int get() = results.count { it != NOT_APPLY }
        val totalPassed: Int get() = results.count { it == PASS }
    }

    @Serializable
    data class Android(
        val bluetoothIC: InternalDiagnosticTestResult = PASS,
        val wifiIC: InternalDiagnosticTestResult = PASS,
        val gpsIC: InternalDiagnosticTestResult = PASS,
        val frontCameraIC: InternalDiagnosticTestResult = PASS,
        val backCameraIC: InternalDiagnosticTestResult = PASS,
        val accelGyroIC: InternalDiagnosticTestResult = PASS,
        val ambientLightIC: InternalDiagnosticTestResult = PASS,
        val biometricsIC: InternalDiagnosticTestResult = PASS,
        val nfcIC: InternalDiagnosticTestResult = PASS,
        val multiTouchIC: InternalDiagnosticTestResult = PASS,
    ) : DeviceInternalDiagnosticsInfo()
}
