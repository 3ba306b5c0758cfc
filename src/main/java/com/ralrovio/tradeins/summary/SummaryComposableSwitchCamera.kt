/*
 * Suspending helper passing cameraSelected unchanged to SummaryScreenModel.onSwitchCamera.
 */
package com.ralrovio.tradeins.summary

internal suspend fun summaryComposableSwitchCamera(receiver: SummaryScreenModel, cameraSelected: Int) {
    receiver.onSwitchCamera(cameraSelected)
}
