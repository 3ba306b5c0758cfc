/*
 * Suspending helper that, like enterTextRowOpenPhotoCapture, calls
 * SummaryScreenModel.onOpenPhotoCapture.
 */
package com.ralrovio.tradeins.summary

internal suspend fun summaryRightSideOpenPhotoCapture(receiver: SummaryScreenModel) {
    receiver.onOpenPhotoCapture()
}
