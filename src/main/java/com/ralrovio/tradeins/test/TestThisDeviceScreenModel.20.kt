package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradein.TradeinTabletManualTestTypes
import com.adcentral.client.model.tradeins.TradeinTabletManualTest
import com.adcentral.client.model.tradeins.TradeinTabletManualTestResponse
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TestThisDeviceScreenModel(
    private val tradeInsRepository: TradeInsRepository,
) : StateScreenModel<TestThisDeviceScreenModel.State>(TestThisDeviceScreenModel.State()) {

    /**
     * With no replay or buffer, emit suspends until every current collector takes the event, and
     * an event emitted with no collector is dropped.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    fun onCancelTradeIn(cancellationDetails: String) {
        mutableState.update { it.copy(showCancelDialog = null) }
        stopJobs()
        // These coroutines run independently, so OnCancel can reach collectors before the cancel
        // request or the test update has finished.
        screenModelScope.launchDefault {
            updateDeviceTest()
        }
        screenModelScope.launchDefault {
            // Reads the buy-back id when the coroutine runs, not when onCancelTradeIn is called.
            val tradeInId = state.value.buyBack.id
            val response = tradeInsRepository.cancelTradeIn(tradeInId, cancellationDetails)
            // A null response is the only case treated as failure here.
            if (response == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        resourceId = MR.strings.failed_update_status.localized(),
                        type = NotificationType.ERROR
                    )
                )
            }
        }
        // Runs outside screenModelScope, so saving raw data is not cancelled when this screen
        // model is disposed after OnCancel.
        GlobalScope.launch {
            state.value.deviceTestId?.let { deviceTestId ->
                saveRawData(deviceTestId)
            }
        }
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(Events.OnCancel)
        }
    }

    /**
     * Each call also marks the device as Android and resets any color set earlier through
     * setCarrierLockColor.
     */
    fun setAndroidCarrierLockStatus(value: Boolean) {
        mutableState.update {
            it.copy(
                isAndroidDevice = true,
                androidCarrierLock = value,
                androidCarrierLockColor = 0xFF434343,
                androidCarrierLockText = if (value) {
                    MR.strings.locked.localized().uppercase()
                } else {
                    MR.strings.unlocked.localized().uppercase()
                }
            )
        }
    }

    fun onSetAftermarketOption(value: Boolean) {
        mutableState.update {
            it.copy(
                showAftermarketOption = value
            )
        }
    }

    fun onSetFrontRearCamera(isWorking: Boolean) {
        mutableState.update {
            it.copy(
                frontRearCamWorking = isWorking
            )
        }
    }

    fun onSetOemSPencilOption(value: Boolean) {
        mutableState.update {
            it.copy(
                showOemSPenOption = value
            )
        }
    }

    fun onSetContactWithLiquidOption(value: Boolean) {
        mutableState.update {
            it.copy(
                showContactWithLiquidOption = value
            )
        }
    }

    /**
     * Keeps at most one test per type: an existing entry of that type is replaced in place,
     * otherwise the new one is appended. The id is always 0 here.
     */
    fun setDeviceDiagnostics(type: TradeinTabletManualTestTypes, response: TradeinTabletManualTestResponse) {
        val tradeinTabletManualTest = TradeinTabletManualTest(
            id = 0,
            description = response.description,
            reductionMax = response.reductionMax,
            storeId = state.value.store.id,
            buybackId = state.value.buyBack.id,
            type = type
        )
        val exist = state.value.tradeinTabletManualTests.firstOrNull { it.type == type } != null
        val tabletManualTestList = if (!exist) {
            state.value.tradeinTabletManualTests + listOf(tradeinTabletManualTest)
        } else {
            state.value.tradeinTabletManualTests.map {
                if (it.type == type) {
                    tradeinTabletManualTest
                } else {
                    it
                }
            }
        }
        mutableState.update {
            it.copy(
                tradeinTabletManualTests = tabletManualTestList
            )
        }
    }

    fun setCarrierLockColor(color: Long) {
        mutableState.update {
            it.copy(
                androidCarrierLockColor = color
            )
        }
    }
}
