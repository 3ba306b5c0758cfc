package com.ralrovio.tradeins.test

import com.ralrovio.iosdevicetester.IosDeviceSetupStatusInfo

import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay

// Polls the device setup status once a second until all steps are finished.
internal suspend fun TestThisDeviceScreenModel.awaitSkipFinish(
    setupInfo: Ref.ObjectRef<IosDeviceSetupStatusInfo>,
    udid: String,
) {
    // Null counts as unfinished, and there is no timeout.
    while (setupInfo.element.finishedAllSteps != true) {
        try {
            setupInfo.element = deviceDataRepository.updateDeviceSetupStatusInfo(udid)
        } catch (t: Throwable) {
            // A failed fetch keeps the last status and retries next second.
            t.printStackTrace()
        }
        delay(1.seconds)
    }
}
