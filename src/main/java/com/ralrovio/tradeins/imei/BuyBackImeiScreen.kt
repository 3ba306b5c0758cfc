/*
 * Runs the IMEI step of a buyback. It reads the user, store, repositories, navigator and an
 * optional notification host from composition locals, builds a screen model once for this buyback,
 * and renders the model's composable. A one-time effect collects the model's events. On continue
 * it pushes the purchase screen with the smartphone device type, it shows notifications when
 * asked, and on acknowledgment it returns to the navigator's root.
 */
package com.ralrovio.tradeins.imei

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.adcentral.client.model.device.DeviceTypes
import com.ralrovio.checkin.base.TradeInsDashboard
import com.ralrovio.checkin.base.LocalOrganizationRepository
import com.ralrovio.checkin.base.LocalStore
import com.ralrovio.checkin.base.LocalUser
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.tradeins.LocalTradeInsRepository
import com.ralrovio.tradeins.purchase.BuyBackPurchaseScreen
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/**
 * Buyback IMEI screen
 * @param buybackUuid The buyback UUID
 */
class BuyBackImeiScreen(
    private val buybackUuid: String,
) : Screen {
    /**
     * The key is computed once when the instance is built, so each instance gets its own key even
     * when two screens share a buyback UUID.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        // currentOrThrow fails composition if the user, store or navigator is missing, while both
        // repositories are read with current and are passed on unchecked.
        val user = LocalUser.currentOrThrow
        val store = LocalStore.currentOrThrow
        val organizationRepository = LocalOrganizationRepository.current
        val tradeInsRepository = LocalTradeInsRepository.current
        val navigator = LocalNavigator.currentOrThrow
        val notificationHostState = compositionLocalValue<NotificationHostState>(key = TradeInsDashboard.Notification)

        // rememberScreenModel builds the model only once for this screen and keeps it across
        // recompositions, so later changes to these locals do not reach the model.
        val viewModel =
            rememberScreenModel {
                BuyBackImeiScreenModel(
                    user = user,
                    store = store,
                    buybackUuid = buybackUuid,
                    tradeInsRepository = tradeInsRepository,
                    organizationRepository = organizationRepository,
                )
            }

        // Keyed on Unit, the collector starts once and runs until the screen leaves composition.
        LaunchedEffect(Unit) {
            viewModel.eventsFlow.onEach { event ->
                when (event) {
                    BuyBackImeiScreenModel.Events.OnContinue -> {
                        navigator.push(BuyBackPurchaseScreen(buybackUuid = buybackUuid, deviceType = DeviceTypes.SMARTPHONE))
                    }
                    is BuyBackImeiScreenModel.Events.Notification -> {
                        // When no notification host is provided, notification events are dropped
                        // without any message.
                        notificationHostState?.let { notificationHostState ->
                            notificationHostState.showNotification(
                                title = event.title,
                                message = event.message,
                                type = event.type
                            )
                        }
                    }
                    BuyBackImeiScreenModel.Events.OnGotIt -> {
                        // This clears every screen above the root, not only this one.
                        navigator.popUntilRoot()
                    }
                }
            }.collect()
        }

        viewModel.BuyBackImeiComposable()
    }
}

