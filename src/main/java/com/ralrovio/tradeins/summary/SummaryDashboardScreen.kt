package com.ralrovio.tradeins.summary

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey

import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.ralrovio.checkin.base.AdCentralScreenTransition
import com.ralrovio.checkin.base.CustomersList
import com.ralrovio.checkin.base.TradeInsDashboard
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.base.withLocalPop
import com.ralrovio.checkin.keyvalue.Navigator
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.tradeins.LocalTradeInsRepository

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach

class SummaryDashboardScreen(
    private val buybackId: String,
    private val featureType: CheckinFeatureTypes
) : Screen {

    /**
     * uniqueScreenKey gives every instance its own key, so two dashboards never share a remembered
     * screen model or saved state.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val tradeInsRepository: TradeInsRepository = LocalTradeInsRepository.current

        val notificationHostState: NotificationHostState? =
            compositionLocalValue(TradeInsDashboard.Notification)

        // The model is created once, with the repository from the first composition.
        val screenModel: SummaryDashboardScreenModel =
            rememberScreenModel { SummaryDashboardScreenModel(tradeInsRepository) }


        Navigator(
            SummaryScreen(buybackId, featureType),
            CustomersList.CustomerListener,
            screenModel.customersFlow
        ){ navigator ->
            withLocalPop(navigator) {
                AdCentralScreenTransition(navigator) { screen ->
                    Box(Modifier, Alignment.TopStart){
                        screen.Content()
                        // Only the summary and customer screens get the id overlay. Children drawn
                        // later in a Box sit above earlier ones, so it overlays the content.
                        if (screen is SummaryScreen ||
                            screen is CustomersList.CustomerModule
                        ) {
                            BuyBackIdAndSettings(
                                buybackId,
                                screenModel::onCopyId
                            )
                        }
                    }

                }
            }
            // Once a customer is picked, attach it to the buyback and leave the picker
            LaunchedEffect(screenModel.customersFlow, navigator) {
                // Null means nothing is picked yet. The collection restarts if either the flow or
                // the navigator changes.
                screenModel.customersFlow
                    .filterNotNull()
                    .onEach { customer ->
                        screenModel.updateCustomerId(buybackId, customer.id)
                        navigator.pop()
                    }.collect()
            }
        }

        // Keyed on Unit, this runs once, so later changes to notificationHostState are not seen.
        // Events arriving while it is null are consumed and dropped.
        LaunchedEffect(Unit) {
            screenModel
                .eventsFlow
                .onEach { event ->
                    when (event) {
                        is SummaryDashboardScreenModel.Events.Notification ->
                            notificationHostState?.showNotification(event.title, event.message, event.type)
                    }
                }
                .collect()
        }
    }
}
