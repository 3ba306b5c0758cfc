package com.ralrovio.tradeins.test

import kotlinx.coroutines.flow.MutableSharedFlow

// Emits the cancel event from the model's timer task when the timer runs out.
internal suspend fun emitCancel(flow: MutableSharedFlow<TestThisDeviceScreenModel.Events>) {
    // emit can suspend under backpressure, which is why this function is suspend.
    flow.emit(TestThisDeviceScreenModel.Events.OnCancel)
}
