package com.ralrovio.tradeins

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.core.OrganizationTypes
import com.adcentral.client.model.tradein.TradeinModes
import com.ralrovio.checkin.base.CustomersList
import com.ralrovio.checkin.base.LocalOrganization
import com.ralrovio.checkin.base.LocalOrganizationRepository
import com.ralrovio.checkin.base.LocalStore
import com.ralrovio.checkin.base.LocalUser
import com.ralrovio.checkin.base.TicketsDashboard
import com.ralrovio.checkin.base.TradeInsDashboard
import com.ralrovio.checkin.base.withLocalPop
import com.ralrovio.checkin.base.AdCentralScreenTransition
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.base.uiControls.NotificationUI
import com.ralrovio.checkin.customer.LocalCustomerRepository
import com.ralrovio.checkin.keyvalue.CompositionLocalKey
import com.ralrovio.checkin.keyvalue.CompositionLocalProvider
import com.ralrovio.tradeins.buybacks.TradeInsManagerScreen
import com.ralrovio.tradeins.buybacks.TradeInsScreen
import com.ralrovio.tradeins.imei.BuyBackImeiScreen
import com.ralrovio.tradeins.selection.BuyBackSelectionScreen

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import kotlin.time.Duration.Companion.seconds

/**
 * Hosts the trade-in flow in its own navigator, starting at the manager screen for BUYBACK_MANAGER
 * and at the standard trade-ins screen for any other feature.
 */
class TradeInsDashboardScreen(private val feature: CheckinFeatureTypes) : Screen {
    override val key: ScreenKey = uniqueScreenKey

    /**
     * Gives nested screens the same selected-buyback flow that the screen model owns, so they can
     * read and change the current selection.
     */
    object SelectedBuyBack : CompositionLocalKey<MutableStateFlow<String?>>

    @Composable
    override fun Content() {
        val user = LocalUser.currentOrThrow
        val store = LocalStore.currentOrThrow
        val organization = LocalOrganization.currentOrThrow
        val organizationRepository = LocalOrganizationRepository.current
        val tradeInsRepository = LocalTradeInsRepository.current
        val customerRepository = LocalCustomerRepository.current
        val screenModel = rememberScreenModel {
            TradeInsDashboardScreenModel(tradeInsRepository, customerRepository)
        }

        val notificationHostState = remember {
            NotificationHostState()
        }

        val buybackUuid by screenModel.selectedBuyBack.collectAsState()

        CompositionLocalProvider(
            {
                add(SelectedBuyBack, screenModel.selectedBuyBack)
                add(CustomersList.CustomerListener, screenModel.customersFlow)
                add(TradeInsDashboard.Notification, notificationHostState)
                // One host is given under both keys, so notifications raised through either key
                // show in the single NotificationUI below.
                add(TicketsDashboard.Notification, notificationHostState)
            },
        ) {
            Navigator(
                screen = if (feature == CheckinFeatureTypes.BUYBACK_MANAGER)
                    TradeInsManagerScreen()
                else
                    TradeInsScreen(),
            ) { navigator ->
                Box {
                    withLocalPop(navigator) {
                        AdCentralScreenTransition(navigator) { screen ->
                            Box {
                                screen.Content()
                                // The buyback and user badge is drawn only over screens that
                                // implement CustomerModule.
                                if (screen is CustomersList.CustomerModule) {
                                    BuybackIdAndUser(
                                        Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(top = 60.dp, end = 42.dp),
                                        buybackUuid ?: "",
                                    )
                                }
                            }
                        }
                    }
                    // Placed after the transition inside the Box so it draws above the current
                    // screen.
                    NotificationUI(
                        notificationHostState = notificationHostState,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 100.dp, end = 26.dp),
                    )
                }
                // Keyed on Unit, so events are collected once for as long as this content stays
                // composed.
                LaunchedEffect(Unit) {
                    screenModel.eventsFlow
                        .onEach {
                            when (it) {
                                is TradeInsDashboardScreenModel.Events.Notification -> {
                                    notificationHostState.showNotification(
                                        title = it.title,
                                        message = it.message,
                                        type = it.type,
                                    )
                                }
                            }
                        }.collect()
                }
                // Restarts if the flow or navigator changes, which also resets the three-second
                // window.
                LaunchedEffect(screenModel.customersFlow, navigator) {
                    var lastValue: Instant? = null
                    screenModel.customersFlow
                        .filterNotNull()
                        .onEach { customer ->
                            val buybackUuid = screenModel.selectedBuyBack.value
                            // A customer that arrives while no buyback is selected is dropped and
                            // does not start the three-second window.
                            if (buybackUuid == null) {
                                return@onEach
                            }
                            // Ignore customers arriving within 3 seconds of the previous one
                            lastValue
                                ?.let {
                                    if (Clock.System.now() - it < 3.seconds) {
                                        return@onEach
                                    }
                                }
                            // Only accepted customers move the window, so every customer within
                            // three seconds of the last accepted one is skipped.
                            lastValue = Clock.System.now()
                            screenModel.updateCustomerId(
                                userId = user.id,
                                buybackUuid = buybackUuid,
                                customerId = customer.id,
                            )
                            // Non-standard organizations use their own id. Standard ones use the
                            // AdCentral organization id and fall back to their own id if it is
                            // null.
                            val organizationId = if (organization.type != OrganizationTypes.STANDARD) {
                                organization.id
                            } else {
                                organizationRepository.getAdCentralOrganizationId() ?: organization.id
                            }
                            // A store with no country is treated as US.
                            val code = store.country?.code ?: "US"
                            val settings = tradeInsRepository.getTradeInSettings(organizationId, code)
                            // Missing settings count as AUTOMATED_IOS, so only an explicit MANUAL
                            // mode opens the IMEI screen.
                            val tradeinMode = settings?.tradeinMode ?: TradeinModes.AUTOMATED_IOS
                            if (tradeinMode == TradeinModes.MANUAL) {
                                navigator.push(BuyBackImeiScreen(buybackUuid))
                            } else {
                                navigator.push(BuyBackSelectionScreen(buybackUuid))
                            }
                        }.collect()
                }
            }
        }
    }
}
