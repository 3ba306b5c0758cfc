/*
 * Five status icon identifiers; the enum holds values only, no behaviour.
 */
package com.ralrovio.tradeins.test

enum class StatusIcon {
    CHECKMARK,
    WARNING,
    LOADING,
    NOT_APPLY,
    ISSUE
}
