/*
 * Waits ten seconds, then emits a WAIT notification saying testing is taking longer than usual. If
 * the coroutine is cancelled during the delay, no notification is sent.
 */
package com.ralrovio.tradeins.test

import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal suspend fun TestThisDeviceScreenModel.notifyLongTest() {
    delay(10.toDuration(DurationUnit.SECONDS))
    eventsMutableFlow.emit(
        TestThisDeviceScreenModel.Events.Notification(
            title = MR.strings.testing_long.localized(),
            message = MR.strings.testing_is_taking_longer_time.localized(),
            type = NotificationType.WAIT
        )
    )
}
