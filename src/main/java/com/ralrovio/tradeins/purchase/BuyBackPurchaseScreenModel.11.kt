package com.ralrovio.tradeins.purchase

import androidx.compose.runtime.internal.StabilityInferred
import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.androiddevicetester.AndroidDeviceTester
import com.ralrovio.checkin.repository.android.AndroidDataRepository
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// A Voyager StateScreenModel for a BuyBack (TradeIn) purchase: it factory-resets an Android
// device over fastboot, waits for the reset to complete and collects logcat diagnostics.
@StabilityInferred(parameters = 0)
class BuyBackPurchaseScreenModel(private val savedStateHandle: SavedStateHandle) : StateScreenModel<BuyBackPurchaseScreenModel.State>(State(tradeInGroup = BuyBackTypeHelper.getAllList())) {
    private val androidDataRepository: AndroidDataRepository = AndroidDataRepository()

    enum class FactoryResetState {
        IDLE,
        STARTED,
        RESTARTED_DEVICE,
        COMPLETED,
        SUCCESS,
        FAILED,
    }

    private suspend fun factoryRestByFastboot() {
        val test = state.value.test
        // Only Android tests are reset; any other test leaves the state untouched.
        if (test !is DeviceTest.Android) {
            return
        }
        // A missing udid is passed on as an empty string.
        val deviceId = test.deviceBasicInfo.udid ?: ""

        mutableState.update {
            it.copy(factoryResetState = FactoryResetState.STARTED)
        }

        AndroidDeviceTester.enterBootloaderDevice(deviceId)

        // coroutineScope returns only after both the logcat collection and the wait have finished.
        coroutineScope {
            launch {
                getExternalDiagnosticTest((state.value.test as? DeviceTest.Android)?.deviceBasicInfo?.udid ?: "")
            }

            launch {
                waitForFactoryResetCompleted(isFastboot = true)
            }
        }
    }

    private suspend fun waitForFactoryResetCompleted(isFastboot: Boolean = false) {
        val testOrderResult = state.value.test
        // Android/Samsung and Android/* with RAM >= 1000MB on standard mode get a longer timeout
        val longer = when (testOrderResult) {
            is DeviceTest.Android -> {
                (testOrderResult.deviceBasicInfo.brand?.uppercase() == "SAMSUNG"
                        || (testOrderResult.deviceBasicInfo.memory ?: 0) >= 1000) && !isFastboot
            }
            else -> false
        }


        // Polls once per second; if the flag turns true in time the block yields true and no state
        // is changed here. Example: a Samsung over fastboot gets 1 minute, a 2048 MB non-Samsung
        // in standard mode gets 5.
        withTimeoutOrNull(if (longer) 5.minutes else 1.minutes) {
            while (!state.value.factoryResetCompleted) {
                delay(1000)
            }
            true
        } ?: when {
            (!longer || !state.value.agentWipeOk) -> {
                mutableState.update { it.copy(factoryResetState = FactoryResetState.FAILED, background = 50) }
            }

            else -> {
                mutableState.update {
                    it.copy(
                        factoryResetCompleted = true,
                        factoryResetState = FactoryResetState.COMPLETED,
                        background = 100
                    )
                }
            }
        }

        // Runs after both the timeout path and the completed path.
        stopJobs()
    }

    private suspend fun getExternalDiagnosticTest(udid: String) {
        androidDataRepository.watchLogcatEvents(deviceIdentifier = udid).collect { }
    }

}
