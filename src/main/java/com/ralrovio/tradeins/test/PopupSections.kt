/*
 * Seven popup section identifiers; the enum holds values only, no behaviour.
 */
package com.ralrovio.tradeins.test

enum class PopupSections {
    BATTERY_INFO,
    ACCOUNT_LOCK,
    PARTS_VERIFICATION,
    INTERNAL_DIAGNOSTICS,
    EXTERNAL_DIAGNOSTICS,
    DEVICE_DIAGNOSTICS,
    COSMETIC_EVALUATION,
}
