/*
 * Builds the buyback screen by reading repositories and session values from composition locals and
 * creating one TradeInsScreenModel for it. A launched effect refreshes the model's data when the
 * navigator is idle. It then collects the model's events and turns each into a navigation push or
 * a notification. Drawing is left to TradeInsComposable.
 */
package com.ralrovio.tradeins.buybacks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.core.stack.StackEvent
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.ralrovio.checkin.base.CustomersList
import com.ralrovio.checkin.base.LocalOrganization
import com.ralrovio.checkin.base.LocalOrganizationRepository
import com.ralrovio.checkin.base.LocalStore
import com.ralrovio.checkin.base.LocalUser
import com.ralrovio.checkin.base.LocalUtilRepository
import com.ralrovio.checkin.base.TradeInsDashboard
import com.ralrovio.checkin.base.push
import com.ralrovio.checkin.checkIn.LocalCheckInRepository
import com.ralrovio.checkin.customer.LocalCustomerRepository
import com.ralrovio.checkin.device.LocalDeviceRepository
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.tradeins.LocalTradeInsRepository
import com.ralrovio.tradeins.TradeInsDashboardScreen
import com.ralrovio.tradeins.quotes.BuyBackQuoteScreen
import com.ralrovio.tradeins.summary.SummaryDashboardScreen
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

 class TradeInsScreen : Screen {
    /**
     * uniqueScreenKey gives each instance its own key, so each pushed instance gets its own screen
     * model rather than sharing one.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val tradeinsRepository = LocalTradeInsRepository.current
        val orgRepository = LocalOrganizationRepository.current
        val utilRepository = LocalUtilRepository.current
        val customerRepository = LocalCustomerRepository.current
        val checkinRepository = LocalCheckInRepository.current
        val deviceRepository = LocalDeviceRepository.current
        // These currentOrThrow lookups throw during composition unless an ancestor provides the
        // value, while the repository lookups above just take whatever the local currently holds.
        val stateStore = LocalStore.currentOrThrow
        val user = LocalUser.currentOrThrow
        val organization = LocalOrganization.currentOrThrow
        val notificationState =
            TradeInsDashboard.Notification.compositionLocalValue()
        val selectedBuyBack =
            TradeInsDashboardScreen.SelectedBuyBack.compositionLocalValue()

        // The factory runs only once per screen key, so the model keeps the user, store and
        // organization captured on first composition even if those locals change later.
        val screenModel = rememberScreenModel {
            TradeInsScreenModel(
                user = user,
                store = stateStore,
                organization = organization,
                featureType = CheckinFeatureTypes.BUYBACK,
                tradeInsRepository = tradeinsRepository,
                organizationRepository = orgRepository,
                utilRepository = utilRepository,
                customerRepository = customerRepository,
                checkInRepository = checkinRepository,
                deviceRepository = deviceRepository
            )
        }
        // Keyed on Unit, the effect starts once when the screen enters composition and is
        // cancelled when it leaves, which also ends the event collection.
        LaunchedEffect(
            Unit
        ) {
            // Refetching happens only when the navigator's last stack event is Idle; after a push,
            // pop or replace it is skipped.
            if (navigator.lastEvent == StackEvent.Idle) {
                // Comparing with true makes a null flag behave like false.
                if (screenModel.state.value.lastEventWasAddBuyback == true) {
                    screenModel.getAdCentralCredits()
                    screenModel.onReFetchBuybacks()
                }
                if (screenModel.state.value.lastBuybackOpen != null) {
                    screenModel.onFetchOpenedBuyBack()
                }
            }
            // collect suspends for as long as the effect lives, so events are handled one at a
            // time in arrival order and nothing placed after it would run.
            screenModel.eventsFlow.onEach {
                when (it) {
                    is TradeInsScreenModel.Events.OnNewBuyBack -> {
                        // If no SelectedBuyBack holder is provided, the id is dropped but the
                        // customer list is still pushed.
                        selectedBuyBack?.value = it.id
                        navigator.push(CustomersList(CheckinFeatureTypes.BUYBACK))
                    }

                    is TradeInsScreenModel.Events.OnOpenBuyBack -> {
                        navigator.push(SummaryDashboardScreen(buybackId = it.id, featureType = CheckinFeatureTypes.BUYBACK))
                    }
                    is TradeInsScreenModel.Events.Notification ->
                        notificationState?.showNotification(it.title, it.message, it.type)
                    is TradeInsScreenModel.Events.OnCreateQuote ->{
                        navigator.push(BuyBackQuoteScreen())
                    }
                }
            }.collect()
        }
        // This runs on every composition, independently of the effect above.
        TradeInsComposable(screenModel)
    }
}
