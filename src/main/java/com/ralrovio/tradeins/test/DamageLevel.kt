/*
 * Maps each of the three damage grades one-to-one onto the matching iOS cosmetic test result, with
 * no fallback branch.
 */
package com.ralrovio.tradeins.test

import com.ralrovio.iosdevicetester.IosCosmeticTestResult

enum class DamageLevel {
    NONE, SMALL, EXCESSIVE;

    fun toIosCosmeticTestResult(): IosCosmeticTestResult {
        return when (this) {
            NONE -> IosCosmeticTestResult.NO_DAMAGE
            SMALL -> IosCosmeticTestResult.SMALL_DAMAGE
            EXCESSIVE -> IosCosmeticTestResult.EXCESSIVE_DAMAGE
        }
    }
}
