/*
 * Backs a buy-back offer screen. On creation it loads the buy-back record and then its linked
 * device test from the repository, and merges the results into one immutable State through copy
 * updates. Load or accept failures become error notifications on a shared event flow. Accepting
 * the offer calls the repository and marks the state accepted only on success, while continuing
 * just emits a one-shot event for collectors.
 */
package com.ralrovio.tradeins.offer

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.adcentral.client.model.core.Store
import com.adcentral.client.model.device.DeviceBasicInfo
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.tradeins.test.IMEIStatus

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The initial State holds only the store, the uuid and the carrier lock status; suggestedPrice
 * reaches the state only after the buy-back loads, so cost stays 0 if that load fails.
 */
class BuyBackOfferScreenModel(
    buybackUuid: String,
    carrierLockStatusFromApi: String,
    suggestedPrice: Float,
    store: Store,
    private val tradeInsRepository: TradeInsRepository
) : StateScreenModel<BuyBackOfferScreenModel.State>(State(store = store, buybackUuid = buybackUuid, carrierLockStatusFromApi = carrierLockStatusFromApi)) {

    /**
     * The defaults (cost 0, empty basicInfo, hasTelephony true) remain visible until the loads in
     * init replace them, and remain for good if they fail.
     */
    data class State(
        val store: Store,
        val buybackUuid: String,
        val imeiStatus: IMEIStatus? = null,
        val basicInfo: DeviceBasicInfo = DeviceBasicInfo(),
        val cost: Float = 0.0f,
        val acceptedOffer: Boolean = false,
        val imeiHistory: List<ImeiHistory> = emptyList(),
        val carrierLockStatusFromApi: String,
        val tradeIn: BuyBack = BuyBack(),
        val hasTelephony: Boolean = true
    )

    sealed class Events {
        data object OnContinue : Events()
        data class Notification(val title: String, val message: String, val type: NotificationType = NotificationType.SUCCESS) :
            Events()
    }

    /**
     * With no replay or buffer, an event emitted while nothing is collecting is lost rather than
     * delivered later.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()

    init {
        launchDefault(screenModelScope) {
            val buyBack = tradeInsRepository.getBuyBack(buybackUuid)
            // A record whose testId is not positive is treated the same as a missing one, and the
            // state is left untouched.
            if (buyBack == null || buyBack.testId <= 0) {
                eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), MR.strings.failed_load_tradein.localized(), NotificationType.ERROR))
                return@launchDefault
            }
            // A null imeiHistory becomes an empty list, and an imeiStatus string that matches no
            // enum name becomes null.
            mutableState.update {
                it.copy(
                    imeiHistory =  buyBack.imeiHistory?.let { Json.decodeFromJsonElement<List<ImeiHistory>>(it) } ?: emptyList<ImeiHistory>(),
                    imeiStatus = IMEIStatus.entries.firstOrNull { it.name == buyBack.imeiStatus}, cost = suggestedPrice, tradeIn = buyBack)
            }
            // Find the device test
            val test: DeviceTest? = tradeInsRepository.findDeviceTest(buyBack.testId)
            // When the test is missing, the buy-back fields set just above stay in the state, and
            // only the device fields keep their defaults.
            if (test == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.failed_load_test.localized(),
                        NotificationType.ERROR
                    )
                )
                return@launchDefault
            } else {
                // Comparing with true turns a null hasTelephony into false, while a Manual test
                // leaves basicInfo empty and hasTelephony at its default of true.
                when (test) {
                    is DeviceTest.Android -> mutableState.update {
                        it.copy(
                            basicInfo = test.deviceBasicInfo,
                            carrierLockStatusFromApi = carrierLockStatusFromApi,
                            hasTelephony = test.deviceCapabilitiesInfo.hasTelephony == true
                        )
                    }

                    is DeviceTest.IOS -> mutableState.update {
                        it.copy(
                            basicInfo = test.deviceBasicInfo,
                            carrierLockStatusFromApi = carrierLockStatusFromApi,
                            hasTelephony = test.deviceCapabilitiesInfo.hasTelephony == true
                        )
                    }

                    is DeviceTest.Manual -> { /* no-op */ }
                }
            }
        }
    }

    fun onAcceptOffer() {
        launchDefault(screenModelScope) {
            // The uuid is read from the current state, and a null result from the repository
            // counts as failure.
            val buyback = tradeInsRepository.updateBuyBackOfferAccepted(uuid = state.value.buybackUuid)
            if (buyback != null) {
                // acceptedOffer is only ever set to true here; nothing resets it.
                mutableState.update { it.copy(acceptedOffer = true) }
            } else {
                eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), MR.strings.failed_accept_offer.localized(), NotificationType.ERROR))
            }
        }
    }

    fun onContinue() {
        // Emitting suspends, so it runs in the screen model scope instead of on the caller.
        launchDefault(screenModelScope) {
            eventsMutableFlow.emit(Events.OnContinue)
        }
    }

}
