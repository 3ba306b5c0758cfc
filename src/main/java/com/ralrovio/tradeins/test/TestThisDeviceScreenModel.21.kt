/*
 * Holds the UI state and grading rules for a screen that tests a trade-in device, built on
 * Voyager's StateScreenModel. State carries loading, Wi-Fi, dialog, pending-event and overlay
 * flags, and derives from them whether a test run or a price-check update may start. Dialog and
 * Events list the dialogs the screen can select and the events it can leave pending. GradingData
 * gathers diagnostic, battery, parts and damage results and decides grade A per platform and
 * grading mode.
 */
package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradeins.TradeinTabletManualTest
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.iosdevicetester.ExternalDiagnosticTestResult
import com.ralrovio.iosdevicetester.InternalDiagnosticTestResult
import com.ralrovio.iosdevicetester.IosPartVerificationResult

class TestThisDeviceScreenModel(): StateScreenModel<TestThisDeviceScreenModel.State>(initialData) {

    /**
     * A result counts as success for PASS, NOT_APPLY or COMING_SOON; any other value falls to the
     * else branch and counts as failure.
     */
    private fun isExternalSuccess(r: ExternalDiagnosticTestResult): Boolean =
        when (r) {
            ExternalDiagnosticTestResult.PASS,
            ExternalDiagnosticTestResult.NOT_APPLY,
            ExternalDiagnosticTestResult.COMING_SOON -> true
            else -> false
        }

    private fun isInternalSuccess(r: InternalDiagnosticTestResult): Boolean =
        when (r) {
            InternalDiagnosticTestResult.PASS,
            InternalDiagnosticTestResult.NOT_APPLY,
            InternalDiagnosticTestResult.COMING_SOON -> true

            else -> false
        }

    /**
     * For parts verification, ORIGINAL takes the place PASS has in the diagnostic checks.
     */
    private fun isIosPartSuccess(r: IosPartVerificationResult): Boolean =
        when (r) {
            IosPartVerificationResult.ORIGINAL,
            IosPartVerificationResult.NOT_APPLY,
            IosPartVerificationResult.COMING_SOON -> true

            else -> false
        }

    data class State(
        // UI
        val isLoading: Boolean = true,
        val isWifiConnected: Boolean = true,
        val errorMessage: String? = null,
        val selectedDialog: Dialog? = null,
        val pendingEvent: Events? = null,
        val uncheckedCategories: List<DeviceTestCategory> = emptyList(),

        // Content
        val touchIDInstalability: IOSOEMPartsInstabilityResult? = null,

        // Theme
        val isDarkTheme: Boolean = true,

        // ui
        val showCategoriesLists: Boolean = true,
        val showReviewOfferCompleted: Boolean = false,
        val showLockOverlay: Boolean = false,
    ) {
        /**
         * canRun and canUpdatePricecheck differ only in showReviewOfferCompleted, so they are
         * never both true. Once loading has finished, Wi-Fi is connected and no lock overlay
         * shows, exactly one holds. With the defaults, isLoading is true, so both are false.
         */
        val canRun: Boolean
            get() = !isLoading &&
                    isWifiConnected &&
                    !showReviewOfferCompleted &&
                    !showLockOverlay

        val canUpdatePricecheck: Boolean
            get() = !isLoading &&
                    isWifiConnected &&
                    showReviewOfferCompleted &&
                    !showLockOverlay


    }

    data class OfferSummary(
        val productName: String,
        val isLoading: Boolean = false,
        val offer: Float? = null,
        val restSummary: Float = 0f,
    )

    enum class Dialog {
        DeviceDisconnectedWhenReading,
        DeviceNotSupported,
        DeviceMismatch,
        Cancel,
        Credits,
        AdCoinsSucceedSubmit,
        NotEnoughAdCoins,
        AccountLocksUpdater,
        ImeiCheckerIssue
    }

    /**
     * An instance is kept in State.pendingEvent. Notification defaults its type to SUCCESS when
     * none is given.
     */
    sealed class Events {
        data object OnCancel : Events()
        data class OnReviewOffer(
            val carrierLockStatusFromApi: String,
            val suggestedPrice: Float,
        ) : Events()

        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS,
        ) : Events()

        data object OnContinue : Events()
        data class OnEditCustomer(val customerId: Int) : Events()
    }


    /**
     * Holds one device's test outcomes; isGradeA combines them with the grading mode and the
     * liquid-contact answer.
     */
    class GradingData(
        val deviceType: DeviceTypes,
        val batteryHealth: Int,

        val partsVerificationPassed: Boolean,
        val partsVerificationPassedScreen: Boolean,
        val internalDiagnosticsPassed: Boolean,
        val externalDiagnosticsPassed: Boolean,

        val screenDamageLevel: DamageLevel?,
        val frameDamageLevel: DamageLevel?,
        val cameraDamageLevel: DamageLevel?,
        val backScreenDamageLevel: DamageLevel?,

        val screenEcoDamageLevel: EcoDamageLevel?,
        val frameEcoDamageLevel: EcoDamageLevel?,
        val cameraEcoDamageLevel: EcoDamageLevel?,
        val backScreenEcoDamageLevel: EcoDamageLevel?,

        val tabletManualTests: List<TradeinTabletManualTest>?,
    ) {
        /**
         * Rebuilt on every access. A null level is not equal to NONE, so a missing rating fails
         * the all-NONE checks below.
         */
        private val damage get() = listOf(screenDamageLevel, frameDamageLevel, cameraDamageLevel, backScreenDamageLevel)

        private val damageEco get() = listOf(screenEcoDamageLevel, frameEcoDamageLevel, cameraEcoDamageLevel, backScreenEcoDamageLevel)

        fun isGradeA(
            mode: TradeinGradingModes,
            isInContactWithLiquid: Boolean?,
            testType: DeviceTestTypes,
        ): Boolean {
            // MANUAL devices are never grade A, whatever the other inputs.
            return when (testType) {

                DeviceTestTypes.ANDROID -> {
                    // In GRADE_A mode, battery health and parts verification are not checked, but
                    // a liquid answer of true rejects the device. A null answer passes, because
                    // the test is != true.
                    if (mode == TradeinGradingModes.GRADE_A) {
                        externalDiagnosticsPassed
                                && internalDiagnosticsPassed
                                && damage.all { it == DamageLevel.NONE }
                                && isInContactWithLiquid != true
                    } else {
                        // Outside GRADE_A mode the liquid answer is ignored and Android needs
                        // battery health of 90 to 100. A health of 88 fails here but would pass
                        // the iOS range below.
                        externalDiagnosticsPassed
                                && internalDiagnosticsPassed
                                && batteryHealth in 90..100
                                && damage.all { it == DamageLevel.NONE }
                    }
                }

                DeviceTestTypes.IOS -> {
                    if (mode == TradeinGradingModes.GRADE_A) {
                        externalDiagnosticsPassed
                                && internalDiagnosticsPassed
                                && damage.all { it == DamageLevel.NONE }
                                && isInContactWithLiquid != true
                    } else {
                        // Only iOS outside GRADE_A also needs partsVerificationPassed, and it
                        // accepts battery health of 85 to 100.
                        externalDiagnosticsPassed
                                && internalDiagnosticsPassed
                                && partsVerificationPassed
                                && batteryHealth in 85..100
                                && damage.all { it == DamageLevel.NONE }
                    }
                }

                DeviceTestTypes.MANUAL -> false
            }
        }
    }
}

/**
 * Declared at top level, outside the screen model, so it is referenced without a class prefix.
 */
enum class Tabs { ALL, PHYSICAL, TECHNICAL }
