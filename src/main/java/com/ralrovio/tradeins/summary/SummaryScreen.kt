/*
 * Shows the trade-in summary for one buyback as a Voyager screen. Content gathers the navigator,
 * repositories, store, user and organization from composition locals. It builds a
 * SummaryScreenModel that is kept across recompositions and passes it to SummaryComposable. A
 * one-time effect asks the model to fetch the customer, then turns the model's events into
 * notifications or navigation to CustomerScreen.
 */
package com.ralrovio.tradeins.summary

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
import com.ralrovio.checkin.base.TradeInsDashboard
import com.ralrovio.checkin.base.localOrganization
import com.ralrovio.checkin.base.localPop
import com.ralrovio.checkin.base.localStore
import com.ralrovio.checkin.base.localUser
import com.ralrovio.checkin.base.localUtilRepository
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.checkIn.localCheckInRepository
import com.ralrovio.checkin.customer.CustomerScreen
import com.ralrovio.checkin.customer.localCustomerRepository
import com.ralrovio.checkin.device.localDeviceDataRepository
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.tradeins.LocalTradeInsRepository
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

class SummaryScreen(
    private val buybackUuid: String,
    private val featureType: CheckinFeatureTypes,
) : Screen {

    /**
     * uniqueScreenKey is read once per instance, so each SummaryScreen gets its own key and its
     * own screen model, even for the same buyback.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        val tradeInsRepository = LocalTradeInsRepository.current
        val checkinsRepository = localCheckInRepository.current
        val customerRepository = localCustomerRepository.current
        val utilRepository = localUtilRepository.current
        // Store, user and organization must be provided above this screen, because currentOrThrow
        // fails composition if they are missing.
        val store = localStore.currentOrThrow
        val user = localUser.currentOrThrow
        val organization = localOrganization.currentOrThrow
        val deviceDataRepo = localDeviceDataRepository.current

        // This may be null when no notification host is registered; notification events are then
        // dropped by the safe call below.
        val notificationState =
            compositionLocalValue<NotificationHostState?>(
                TradeInsDashboard.Notification
            )

        // The factory runs only once per screen key, so the model keeps the values captured here
        // even if these locals later change.
        val model = rememberScreenModel {
            SummaryScreenModel(
                store,
                user,
                buybackUuid,
                organization,
                featureType,
                tradeInsRepository,
                checkinsRepository,
                customerRepository,
                utilRepository,
                deviceDataRepo,
            )
        }

        // Keyed on Unit, this runs once when Content enters composition and is cancelled when it
        // leaves. A Push or Replace arrival skips the fetch.
        LaunchedEffect(Unit) {
            // Fetch on first display and on coming back from the customer screen, where the
            // trade-in's customer may have been changed
            if (navigator.lastEvent == StackEvent.Idle || navigator.lastEvent == StackEvent.Pop) {
                model.onFetchBuyBackCustomer()
            }

            // collect suspends for the life of the effect, so nothing placed after it in this
            // block would run.
            model.eventsFlow.onEach {
                when (it) {
                    is SummaryScreenModel.Events.Notification -> notificationState?.showNotification(
                        it.title,
                        it.message,
                        it.type,
                    )

                    is SummaryScreenModel.Events.OnEditCustomer -> navigator.push(CustomerScreen(it.customerId))
                }
            }.collect()
        }

        // localPop is also read with currentOrThrow, so it must be provided as well.
        SummaryComposable(
            summaryModel = model,
            pop = localPop.currentOrThrow,
        )
    }
}
