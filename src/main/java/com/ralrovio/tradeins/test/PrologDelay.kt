/*
 * Waits 30 seconds, then emits a localized WAIT notification about the processing delay on the
 * screen model's event flow.
 */
package com.ralrovio.tradeins.test

import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay

internal suspend fun TestThisDeviceScreenModel.prologDelay() {
    // Suspends, so cancelling the calling coroutine within these 30 seconds means the notification
    // is never sent.
    delay(30.seconds)
    eventsMutableFlow.emit(
        TestThisDeviceScreenModel.Events.Notification(
            title = MR.strings.processing_delay.localized(),
            message = MR.strings.processing_delay_message.localized(),
            type = NotificationType.WAIT,
        ),
    )
}
