/*
 * Wraps SummaryScreenModel.onSummaryPopup as a function value taking a nullable PopupSections,
 * passing the selection through unchanged, null included.
 */
package com.ralrovio.tradeins.summary

import com.ralrovio.tradeins.test.PopupSections

internal class PartsBoxSummaryPopup(private val receiver: SummaryScreenModel) : (PopupSections?) -> Unit {
    override fun invoke(selection: PopupSections?) {
        receiver.onSummaryPopup(selection)
    }
}
