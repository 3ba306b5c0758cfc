/*
 * Maps each state to grading data once the tests its device type needs are complete, and to null
 * until then. A readiness check runs first. A builder for the device type then copies damage
 * levels and test results from the state, with defaults for missing values. The screen model
 * supplies the cosmetic test and the passed-test check that the readiness step uses.
 */
package com.ralrovio.tradeins.test

import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.GradingData
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.State
import kotlinx.coroutines.flow.FlowCollector

internal class GradingDataMapCollector<T>(private val downstream: FlowCollector<GradingData?>, private val deviceType: DeviceTypes, private val model: TestThisDeviceScreenModel) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast: a value that is not a State throws ClassCastException before anything is
        // emitted.
        val state: State = value as TestThisDeviceScreenModel.State
        // No grading data until the tests required for this device type are complete
        val ready = when (deviceType) {
            DeviceTypes.SMARTPHONE -> {
                val externalDiagnosticTests = state.externalDiagnosticTests
                // Smartphones need external diagnostic results to be present, anyTestsPassed to
                // return true for them in the model's scope, and a non-null cosmetic test status;
                // a null list short-circuits to not ready.
                externalDiagnosticTests != null && with(model) { externalDiagnosticTests.anyTestsPassed() } && model.getCosmeticTest(state).status != null
            }
            DeviceTypes.TABLET -> if (state.organization.tradeinGradingMode == TradeinGradingModes.STANDARD) {
                // The manual-test count must equal the target exactly: under STANDARD grading, a
                // list of 4 or 6 entries both leave the data null.
                state.tradeinTabletManualTests.size == 5 && model.getCosmeticTest(state).status != null
            } else {
                // Any other grading mode needs exactly 7 manual tests, plus a cosmetic status.
                state.tradeinTabletManualTests.size == 7 && model.getCosmeticTest(state).status != null
            }
            else -> true
        }
        // Other device types have no readiness gate, so every state they see yields grading data.
        // When a state is not ready, null is emitted rather than skipped, so downstream gets null
        // again if a later state no longer meets the requirements.
        val data: TestThisDeviceScreenModel.GradingData? = if (!ready) null else when (deviceType) {
            // Missing battery health becomes 0. Each nullable pass flag counts only when it is
            // exactly true, so null and false both read as failed.
            DeviceTypes.SMARTPHONE -> TestThisDeviceScreenModel.GradingData(
                deviceType = deviceType,
                batteryHealth = state.batteryHealth ?: 0,
                partsVerificationPassed = state.partsVerificationPassed == true,
                partsVerificationPassedScreen = state.partsVerificationPassedScreen == true,
                internalDiagnosticsPassed = state.internalDiagnosticsPassed == true,
                externalDiagnosticsPassed = state.externalDiagnosticsPassed == true,
                screenDamageLevel = state.screenDamageLevel,
                frameDamageLevel = state.frameDamageLevel,
                cameraDamageLevel = state.cameraDamageLevel,
                backScreenDamageLevel = state.backScreenDamageLevel,
                screenEcoDamageLevel = state.screenEcoDamageLevel,
                frameEcoDamageLevel = state.frameEcoDamageLevel,
                cameraEcoDamageLevel = state.cameraEcoDamageLevel,
                backScreenEcoDamageLevel = state.backScreenEcoDamageLevel,
                tabletManualTests = state.tradeinTabletManualTests,
            )
            // Tablets skip parts verification and external diagnostics, so those three flags are
            // fixed to true whatever the state holds.
            DeviceTypes.TABLET -> TestThisDeviceScreenModel.GradingData(
                deviceType = deviceType,
                batteryHealth = state.batteryHealth ?: 0,
                partsVerificationPassed = true,
                partsVerificationPassedScreen = true,
                internalDiagnosticsPassed = state.internalDiagnosticsPassed == true,
                externalDiagnosticsPassed = true,
                screenDamageLevel = state.screenDamageLevel,
                frameDamageLevel = state.frameDamageLevel,
                cameraDamageLevel = state.cameraDamageLevel,
                backScreenDamageLevel = state.backScreenDamageLevel,
                screenEcoDamageLevel = state.screenEcoDamageLevel,
                frameEcoDamageLevel = state.frameEcoDamageLevel,
                cameraEcoDamageLevel = state.cameraEcoDamageLevel,
                backScreenEcoDamageLevel = state.backScreenEcoDamageLevel,
                tabletManualTests = state.tradeinTabletManualTests,
            )
            else -> TestThisDeviceScreenModel.GradingData(
                deviceType = deviceType,
                batteryHealth = state.batteryHealth ?: 0,
                partsVerificationPassed = state.partsVerificationPassed == true,
                partsVerificationPassedScreen = state.partsVerificationPassedScreen == true,
                internalDiagnosticsPassed = state.internalDiagnosticsPassed == true,
                externalDiagnosticsPassed = state.externalDiagnosticsPassed == true,
                screenDamageLevel = state.screenDamageLevel,
                frameDamageLevel = state.frameDamageLevel,
                cameraDamageLevel = state.cameraDamageLevel,
                backScreenDamageLevel = state.backScreenDamageLevel,
                screenEcoDamageLevel = state.screenEcoDamageLevel,
                frameEcoDamageLevel = state.frameEcoDamageLevel,
                cameraEcoDamageLevel = state.cameraEcoDamageLevel,
                backScreenEcoDamageLevel = state.backScreenEcoDamageLevel,
                tabletManualTests = state.tradeinTabletManualTests,
            )
        }
        // Each upstream state produces one emission; nothing here removes duplicates, so repeated
        // equal states emit equal values again.
        downstream.emit(data)
    }
}
