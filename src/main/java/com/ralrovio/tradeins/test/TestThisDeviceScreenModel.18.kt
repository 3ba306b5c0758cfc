package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.ralrovio.coroutines.launchDefault
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TestThisDeviceScreenModel : StateScreenModel<TestThisDeviceScreenModel.State>(
    State(),
) {
    enum class Dialog {
        DeviceDisconnectedWhenReading,
        DeviceNotSupported,
        DeviceMismatch,
        Cancel,
        Credits,
        AdCoinsSucceedSubmit,
        NotEnoughAdCoins,
        AccountLocksUpdater,
        ImeiCheckerIssue,
    }

    /**
     * Without replay, an event emitted while nothing collects is dropped, and emit suspends until
     * every current subscriber takes it.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    private val runNewTestFlow = MutableSharedFlow<Unit>()

    fun onCancel() {
        mutableState.update { s ->
            s.copy(
                dialog = null,
            )
        }
        stopJobs()

        screenModelScope.launchDefault {
            updateDeviceTest()
        }

        screenModelScope.launchDefault {
            updateBuybackOnCancel()
        }

        // Raw data is saved outside the screen model scope so it is not cancelled with the screen
        GlobalScope.launch {
            // The test id is read when this coroutine runs, not when onCancel is called; if it is
            // null by then, no raw data is saved.
            state.value.deviceTestId?.let { testId ->
                saveRawData(testId)
            }
        }

        screenModelScope.launchDefault {
            // This runs in its own coroutine, so OnCancel may reach subscribers before or after
            // the test and buyback updates have finished.
            eventsMutableFlow.emit(Events.OnCancel)
        }
    }

    fun onCloseDeviceState() {
        mutableState.update { state -> state.copy(dialog = null) }

        screenModelScope.launchDefault {
            // Start a new test after a short delay
            delay(1.toDuration(DurationUnit.SECONDS))
            // If nothing collects this flow yet, the request for a new test is lost.
            runNewTestFlow.emit(Unit)
        }
    }

    fun onDeviceUnpluggedTryAgain() {
        mutableState.update { s ->
            s.copy(
                deviceConnectionLost = true,
            )
        }

        screenModelScope.launchDefault {
            delay(1000L)
            // Show the disconnected dialog if the connection is still lost after the delay
            if (state.value.deviceConnectionLost) {
                mutableState.update { s ->
                    s.copy(
                        dialog = Dialog.DeviceDisconnectedWhenReading,
                    )
                }
            }
        }
    }

}
