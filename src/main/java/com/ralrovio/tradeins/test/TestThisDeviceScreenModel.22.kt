package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinGradingModes

class TestThisDeviceScreenModel(
) : StateScreenModel<TestThisDeviceScreenModel.State>(State()) {

    /*
     * Decides the grade of a tested device from its damage and diagnostic results.
     */
    class GradingData(
        private val deviceType: DeviceTypes,
        private val batteryHealth: Int,
        private val partsVerificationPassed: Boolean,
        private val partsVerificationPassedScreen: Boolean,
        private val internalDiagnosticsPassed: Boolean,
        private val externalDiagnosticsPassed: Boolean,
    ) {
        fun isGradeB(mode: TradeinGradingModes, isInContactWithLiquid: Boolean?, testType: DeviceTestTypes): Boolean {
            // Any EXCESSIVE damage rules out grade B for every mode and test type, so it is
            // checked before the switch.
            val hasBigIssues = getDamage().any { it == DamageLevel.EXCESSIVE }
            if (hasBigIssues)
                return false
            val hasSomeDamage = getDamage().count { it == DamageLevel.SMALL }
            return when (testType) {
                DeviceTestTypes.IOS -> {
                    when (mode) {
                        TradeinGradingModes.WEB_2 -> {
                            // WEB_2 grade B needs at least one SMALL damage, so an undamaged
                            // device does not qualify here. A null liquid flag counts as no
                            // contact.
                            externalDiagnosticsPassed && internalDiagnosticsPassed &&
                                   hasSomeDamage >= 1 &&
                                   isInContactWithLiquid != true
                        }
                        else -> {
                            // Outside WEB_2, zero or one SMALL damage is allowed. The battery
                            // range is inclusive, so 80 passes and 79 fails.
                            externalDiagnosticsPassed && internalDiagnosticsPassed &&
                                   partsVerificationPassed &&
                                   batteryHealth in 80..100 &&
                                   hasSomeDamage <= 1
                        }
                    }
                }
                DeviceTestTypes.ANDROID -> {
                    when (mode) {
                        TradeinGradingModes.WEB_2 -> {
                            externalDiagnosticsPassed && internalDiagnosticsPassed &&
                                   hasSomeDamage >= 1 &&
                                   isInContactWithLiquid != true
                        }
                        else -> {
                            externalDiagnosticsPassed && internalDiagnosticsPassed &&
                                   batteryHealth in 80..100 &&
                                   hasSomeDamage <= 1
                        }
                    }
                }
                DeviceTestTypes.MANUAL -> false
            }
        }

        /**
         * Unlike isGradeB there is no early return on EXCESSIVE damage: in WEB_2 such damage is
         * one of the ways a device reaches grade C.
         */
        fun isGradeC(mode: TradeinGradingModes, isInContactWithLiquid: Boolean?, testType: DeviceTestTypes): Boolean {
            val hasBigIssues = getDamage().any { it == DamageLevel.EXCESSIVE }
            return when (testType) {
                DeviceTestTypes.IOS -> {
                    when (mode) {
                        TradeinGradingModes.WEB_2 -> {
                            (!externalDiagnosticsPassed || !internalDiagnosticsPassed || hasBigIssues) &&
                            isInContactWithLiquid != true
                        }

                        else -> {
                            // iOS grade C checks only partsVerificationPassedScreen, not
                            // partsVerificationPassed, and lowers the battery floor to 60.
                            externalDiagnosticsPassed && internalDiagnosticsPassed &&
                                   partsVerificationPassedScreen &&
                                   batteryHealth in 60..100 &&
                                   !getDamage().any { it == DamageLevel.EXCESSIVE }
                        }
                    }
                }
                DeviceTestTypes.ANDROID -> {
                    when (mode) {
                        TradeinGradingModes.WEB_2 -> {
                            // Android WEB_2 ignores the liquid flag, while iOS WEB_2 above
                            // requires it not to be true.
                            !externalDiagnosticsPassed || !internalDiagnosticsPassed || hasBigIssues
                        }
                        else -> {
                            externalDiagnosticsPassed && internalDiagnosticsPassed &&
                                   batteryHealth in 60..100 &&
                                   !getDamage().any { it == DamageLevel.EXCESSIVE }
                        }
                    }
                }
                DeviceTestTypes.MANUAL -> false
            }
        }

        fun isGradeD(mode: TradeinGradingModes, isInContactWithLiquid: Boolean?, testType: DeviceTestTypes): Boolean {
            // In WEB_2 mode grade D depends only on the liquid flag and is decided before the test
            // type, so even MANUAL tests can be D here. A null flag gives false.
            if (mode == TradeinGradingModes.WEB_2)
                return isInContactWithLiquid == true

            return when (testType) {
                DeviceTestTypes.IOS -> {
                    !(externalDiagnosticsPassed && internalDiagnosticsPassed &&
                            batteryHealth !in 0..100 &&
                            !getDamage().any { it == DamageLevel.EXCESSIVE })
                }
                DeviceTestTypes.ANDROID -> {
                    !(externalDiagnosticsPassed && internalDiagnosticsPassed &&
                            batteryHealth !in 0..100 &&
                            !getDamage().any { it == DamageLevel.EXCESSIVE })
                }
                DeviceTestTypes.MANUAL -> false
            }
        }

        /**
         * Only smartphones and tablets can count as not broken. Tablets ignore external
         * diagnostics.
         */
        fun isBroken(): Boolean {
            return when (deviceType) {
                DeviceTypes.SMARTPHONE -> !externalDiagnosticsPassed || !internalDiagnosticsPassed
                DeviceTypes.TABLET -> !internalDiagnosticsPassed
                else -> true
            }
        }

        fun isGradeAPlus(): Boolean {
            // all() is true on an empty list, so a device with no eco damage entries is A+.
            return getDamageEco().all { it == EcoDamageLevel.COMME_NUOVO }
        }

        fun isGradeAMinus(): Boolean {
            // The eco grades cannot overlap. A- forbids GRAFFI_1, which B+ requires, and B+
            // forbids GRAFFI_2, which B- requires.
            val hasGrafiIssues = getDamageEco().any { it == EcoDamageLevel.GRAFFI_1 }
            val hasGrafi2Issues = getDamageEco().any { it == EcoDamageLevel.GRAFFI_2 }
            val hasIncisioniIssues = getDamageEco().any { it == EcoDamageLevel.INCISIONI_1 }
            val hasIncisioni2Issues = getDamageEco().any { it == EcoDamageLevel.INCISIONI_2 }
            if (hasGrafiIssues || hasGrafi2Issues || hasIncisioniIssues || hasIncisioni2Issues)
                return false
            val hasSomeDamage = getDamageEco().count { it == EcoDamageLevel.NO_GRAFFI }
            return hasSomeDamage >= 1

        }

        fun isGradeBPlus(): Boolean {
            val hasGrafi2Issues = getDamageEco().any { it == EcoDamageLevel.GRAFFI_2 }
            val hasIncisioniIssues = getDamageEco().any { it == EcoDamageLevel.INCISIONI_1 }
            val hasIncisioni2Issues = getDamageEco().any { it == EcoDamageLevel.INCISIONI_2 }
            if (hasGrafi2Issues || hasIncisioniIssues || hasIncisioni2Issues)
                return false
            val hasSomeDamage = getDamageEco().count { it == EcoDamageLevel.GRAFFI_1 }
            return hasSomeDamage >= 1

        }

        /**
         * INCISIONI_1 or INCISIONI_2 rule out every eco grade checked here.
         */
        fun isGradeBMinus(): Boolean {
            val hasIncisioniIssues = getDamageEco().any { it == EcoDamageLevel.INCISIONI_1 }
            val hasIncisioni2Issues = getDamageEco().any { it == EcoDamageLevel.INCISIONI_2 }
            if (hasIncisioniIssues || hasIncisioni2Issues)
                return false
            val hasSomeDamage = getDamageEco().count { it == EcoDamageLevel.GRAFFI_2 }
            return hasSomeDamage >= 1
        }

    }
}
