package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class TestThisDeviceScreenModel(
    private val tradeInsRepository: TradeInsRepository,
) : StateScreenModel<TestThisDeviceScreenModel.State>(State()) {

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

    private var timer: Timer = Timer()
    private var activationTimer: Timer = Timer()

    fun startTimer() {
        // A cancelled java.util.Timer cannot schedule new tasks, so restarting always replaces it
        // with a fresh instance.
        timer.cancel()
        timer = Timer()
        val startTimer = Clock.System.now()
        launchDefault(screenModelScope) {
            tradeInsRepository.updateBuyBackTestChecked(state.value.buybackUuid, startTimer)
        }
        // The test window is 20 minutes from start: 10:00 gives timeEnd 10:20.
        mutableState.update {
            it.copy(
                timeStart = startTimer,
                timeEnd = startTimer.plus(20.toDuration(DurationUnit.MINUTES)),
            )
        }
        // First tick fires at once (delay 0), then every 1000 ms.
        timer.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run() {
                    // Runs on the Timer thread. update is atomic, so ticks do not overwrite
                    // concurrent state changes. timeLeft is recomputed from the clock rather than
                    // decremented, so late ticks cause no drift.
                    mutableState.update {
                        it.copy(
                            timeLeft = it.timeEnd - Clock.System.now(),
                        )
                    }
                    if (state.value.timeLeft.isNegative()) {
                        launchDefault(screenModelScope) {

                        }
                    }
                }
            },
            0,
            1.toDuration(DurationUnit.SECONDS).inWholeMilliseconds,
        )
    }

    private fun startActivationTimer() {
        activationTimer.cancel()
        activationTimer = Timer()
        val startTimer = Clock.System.now()
        mutableState.update {
            it.copy(
                timeActivationStarts = startTimer,
                timeActivationEnd = startTimer.plus(5.toDuration(DurationUnit.MINUTES)),
            )
        }
        activationTimer.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run() {
                    mutableState.update {
                        it.copy(
                            timeActivationLeft = it.timeActivationEnd - Clock.System.now(),
                        )
                    }
                    // Once the 5-minute window has passed, the alerts are hidden and this timer
                    // stops itself, so this block runs once per activation.
                    if (state.value.timeActivationLeft.isNegative()) {
                        onHideManualActivationAlert()
                        onHideInputCredentialsAlert()
                        if (!state.value.showDeviceRejectedAlert) {
                            screenModelScope.launch {
                            }
                        }
                        activationTimer.cancel()
                    }
                }
            },
            0,
            1.toDuration(DurationUnit.SECONDS).inWholeMilliseconds,
        )
    }

    fun onCloseCancelDialog() {
        mutableState.update {
            it.copy(
                showDialog = null,
            )
        }
    }

    fun onOpenCancelDialog() {
        mutableState.update {
            it.copy(
                showDialog = Dialog.Cancel,
            )
        }
    }

    fun onOpenScreen() {
        mutableState.update {
            it.copy(
                showOpenSettingsForApp = true,
            )
        }
    }

    fun onCloseScreen() {
        mutableState.update {
            it.copy(
                showOpenSettingsForApp = false,
            )
        }
    }

    private fun stopJobs() {

        for (job in state.value.testingJobs) {
            job.cancel()
        }
    }


    override fun onDispose() {
        super.onDispose()
        // Both timers run on their own threads, so they must be cancelled here or they keep
        // ticking after disposal.
        timer.cancel()
        activationTimer.cancel()
        if (!state.value.isSuccess) {
            // GlobalScope is used so this call can outlive screenModelScope, which ends with this
            // model.
            GlobalScope.launch {
                tradeInsRepository.updateBuyBackCancel(
                    buybackUuid = state.value.buybackUuid,
                )
            }
        }
    }
}
