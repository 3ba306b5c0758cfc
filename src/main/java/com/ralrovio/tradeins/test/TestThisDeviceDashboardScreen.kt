/*
 * Hosts a nested navigator that opens on the device test screen, tied to the customer listener and
 * the screen model's customer flow. When that flow emits a customer, the customer's id is written
 * to the buyback and the nested navigator pops. Each screen is drawn in a top-start box. Customer
 * module screens also get a buyback badge in the top-end corner. A second effect sends the screen
 * model's notification events to the dashboard's notification host.
 */
package com.ralrovio.tradeins.test

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey

import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.ralrovio.checkin.base.AdCentralScreenTransition
import com.ralrovio.checkin.base.CustomersList
import com.ralrovio.checkin.base.TradeInsDashboard
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.base.withLocalPop
import com.ralrovio.checkin.keyvalue.Navigator
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.tradeins.BuybackIdAndUser
import com.ralrovio.tradeins.LocalTradeInsRepository

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach

class TestThisDeviceDashboardScreen(
    private val type: DeviceTestTypes,
    private val deviceType: DeviceTypes,
    private val buybackId: String,
    private val quoteId: Int?,
) : Screen {
    /**
     * uniqueScreenKey gives every instance its own key, so two screens built with equal arguments
     * are still kept apart in the stack.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val tradeInsRepository: TradeInsRepository = LocalTradeInsRepository.current
        // The model is built once and then survives recomposition, so it keeps the repository it
        // was given on first composition.
        val screenModel = rememberScreenModel { TestThisDeviceDashboardScreenModel(tradeInsRepository) }
        // The value can be null; notifications are then dropped silently through the safe call
        // below.
        val notificationHostState = compositionLocalValue<NotificationHostState>(TradeInsDashboard.Notification)

        Navigator(
            TestThisDeviceScreen(
                type = type,
                deviceType = deviceType,
                buybackUuid = buybackId,
                quoteId = quoteId
            ),
            CustomersList.CustomerListener,
            screenModel.customersFlow,
        ) { navigator ->
            withLocalPop(navigator) {
                AdCentralScreenTransition(navigator) { screen ->
                    Box(
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Renders the navigator's current screen
                        screen.Content()

                        // Only customer module screens get the badge, placed 80dp down and 42dp in
                        // from the right.
                        if (screen is CustomersList.CustomerModule) {
                            BuybackIdAndUser(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(top = 80.dp, end = 42.dp),
                                buybackUuid = buybackId,
                            )
                        }
                    }
                }
            }

            // Once a customer is chosen, store it on the buyback and leave the flow
            LaunchedEffect(screenModel.customersFlow, navigator) {
                // Null emissions are skipped. For each customer, the update is issued before the
                // pop. The effect restarts only if the flow or navigator instance changes.
                screenModel.customersFlow
                    .filterNotNull()
                    .onEach {
                        screenModel.updateCustomerId(buybackId, it.id)
                        navigator.pop()
                    }
                    .collect()
            }
        }

        // A failed save of the chosen customer is shown as a notification.
        LaunchedEffect(Unit) {
            // Keyed on Unit, this collector starts once and runs until the composable leaves,
            // whatever recomposes.
            screenModel.eventsFlow
                .onEach { event ->
                    when (event) {
                        is TestThisDeviceDashboardScreenModel.Events.Notification ->
                            notificationHostState?.showNotification(event.title, event.message, event.type)
                    }
                }
                .collect()
        }
    }
}
