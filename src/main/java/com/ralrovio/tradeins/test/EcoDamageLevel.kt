/*
 * Holds six cosmetic grades, each mapped one-to-one to an iOS cosmetic test result and to a
 * display label.
 */
package com.ralrovio.tradeins.test

import com.ralrovio.iosdevicetester.IosCosmeticTestResult

enum class EcoDamageLevel {
    COMME_NUOVO,
    NO_GRAFFI,
    GRAFFI_1,
    GRAFFI_2,
    INCISIONI_1,
    INCISIONI_2;

    /**
     * The exhaustive when has no else branch, so adding a constant fails compilation until it is
     * mapped here.
     */
    fun toIosCosmeticTestResult() : IosCosmeticTestResult {
        return when (this) {
            COMME_NUOVO -> IosCosmeticTestResult.COMME_NUOVO
            NO_GRAFFI -> IosCosmeticTestResult.NO_GRAFFI
            GRAFFI_1 -> IosCosmeticTestResult.GRAFFI_1
            GRAFFI_2 -> IosCosmeticTestResult.GRAFFI_2
            INCISIONI_1 -> IosCosmeticTestResult.INCISIONI_1
            INCISIONI_2 -> IosCosmeticTestResult.INCISIONI_2
        }
    }
    
    /**
     * GRAFFI_1 and GRAFFI_2 differ only in the label suffix "-1" versus "+1"; INCISIONI_1 and
     * INCISIONI_2 follow the same pattern.
     */
    val description: String
        get() = when (this) {
            COMME_NUOVO -> "Come Nuovo"
            NO_GRAFFI -> "No Graffi"
            GRAFFI_1 -> "Graffi -1"
            GRAFFI_2 -> "Graffi +1"
            INCISIONI_1 -> "Incisioni -1"
            INCISIONI_2 -> "Incisioni +1"
        }
}
