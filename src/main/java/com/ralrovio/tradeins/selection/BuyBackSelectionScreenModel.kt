/*
 * Drives a buy-back selection screen by loading the buy-back record and deciding whether the
 * tablet test is offered, writing both into the screen state. User actions (iOS or Android test
 * choice, support request) become one-shot events on eventsFlow, which the UI collects for
 * navigation and notifications. The UI reads state for rendering. Device-test actions do nothing
 * until the buy-back load has filled tradeIn.
 */
package com.ralrovio.tradeins.selection

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.OrganizationTypes
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.repository.user.UserRepository
import com.ralrovio.checkin.server.model.user.UserFeedbackResult
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update

class BuyBackSelectionScreenModel(
    buybackUuid: String,
    val store: Store,
    val organization: Organization,
    private val userRepository: UserRepository,
    private val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository,
) : StateScreenModel<BuyBackSelectionScreenModel.State>(
    State(buybackUuid, store, organization = organization)
) {

    /**
     * With no replay or buffer, emit waits until every current collector takes the event, and an
     * event emitted while nobody collects is lost.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()

    init {
        // The two loads run as separate coroutines and may finish in either order; each uses
        // update with copy, so neither overwrites the field the other sets.
        screenModelScope.launchDefault {
            val tradeIn = tradeInsRepository.getBuyBack(state.value.buybackUuid)
            mutableState.update { state -> state.copy(tradeIn = tradeIn) }
        }
        screenModelScope.launchDefault {
            // STANDARD organizations read trade-in settings under the id from
            // organizationRepository, and other types use the store's own organizationId; if the
            // repository returns null, !! throws and showTabletTest stays false.
            val organizationId = when (state.value.organization.type) {
                OrganizationTypes.STANDARD -> organizationRepository.getAdCentralOrganizationId()!!.toInt()
                else -> state.value.store.organizationId
            }

            // A store with no country is looked up as "US".
            val country = state.value.store.country?.code ?: "US"
            val savedTradeInSetting = tradeInsRepository.getTradeInSettings(
                organizationId,
                country,
            )

            // The tablet test is shown only when the saved mode is TRADE_IN_TABLETS; missing
            // settings leave it false.
            mutableState.update { state ->
                state.copy(showTabletTest = savedTradeInSetting?.tradeinMode == TradeinModes.TRADE_IN_TABLETS)
            }
        }
    }

    fun onIOSTest(type: DeviceTypes) {
        // The null check runs on the caller's side, and state is read again inside the coroutine
        // before the event is built.
        if (state.value.tradeIn != null) {
            screenModelScope.launchDefault {
                val trade = state.value.tradeIn!!
                eventsMutableFlow.emit(
                    Events.OnDeviceConnection(trade, type, DeviceTestTypes.IOS)
                )
            }
        }
    }

    /**
     * Same flow as onIOSTest, but the event carries DeviceTestTypes.ANDROID.
     */
    fun onAndroidTest(type: DeviceTypes) {
        if (state.value.tradeIn != null) {
            screenModelScope.launchDefault {
                val trade = state.value.tradeIn!!
                eventsMutableFlow.emit(
                    Events.OnDeviceConnection(trade, type, DeviceTestTypes.ANDROID)
                )
            }
        }
    }

    /**
     * The inquiry is filed against the current store's id; an error gives an ERROR notification
     * with an empty message, and success uses the default SUCCESS type.
     */
    fun customerContactSupport(customerInquiry: String) {
        screenModelScope.launchDefault {
            when (val response =
                userRepository.createUserFeedback(state.value.store.id, customerInquiry)) {
                is UserFeedbackResult.Error -> eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = "",
                        type = NotificationType.ERROR
                    )
                )

                is UserFeedbackResult.Success -> {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            title = MR.strings.login_confirm_password_success.localized(),
                            message = MR.strings.reported_successfully.localized(),
                        )
                    )
                }
            }
        }
    }


    /**
     * tradeIn stays null until the buy-back load completes, and showTabletTest stays false until
     * settings are read.
     */
    data class State(
        val buybackUuid: String,
        val store: Store,
        val tradeIn: BuyBack? = null,
        val showTabletTest: Boolean = false,
        val organization: Organization
    )

    /**
     * One-shot events for the UI, kept apart from State so they are not replayed when state is
     * re-read.
     */
    sealed class Events {
        data class OnDeviceConnection(
            val tradeIn: BuyBack,
            val deviceType: DeviceTypes,
            val testType: DeviceTestTypes,
        ) : Events()

        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS
        ) : Events()
    }

}
