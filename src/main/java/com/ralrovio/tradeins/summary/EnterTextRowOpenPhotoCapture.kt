/*
 * Suspending helper that asks the given SummaryScreenModel to open photo capture.
 */
package com.ralrovio.tradeins.summary

internal suspend fun enterTextRowOpenPhotoCapture(receiver: SummaryScreenModel) {
    receiver.onOpenPhotoCapture()
}
