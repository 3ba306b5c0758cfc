/*
 * Shows the buy-back selection step as a Voyager screen. It reads repositories, store and
 * organization from composition locals and builds a screen model once for the given buybackUuid.
 * It then renders the selection UI with that model. A launched effect collects the model's one-off
 * events and either pushes a device connection screen or shows a notification.
 */
package com.ralrovio.tradeins.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.ralrovio.checkin.base.LocalOrganization
import com.ralrovio.checkin.base.LocalOrganizationRepository
import com.ralrovio.checkin.base.LocalPop
import com.ralrovio.checkin.base.LocalStore
import com.ralrovio.checkin.base.LocalUserRepository
import com.ralrovio.checkin.base.TradeInsDashboard
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.checkIn.tickets.connection.TradeInsDeviceConnectionScreen
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.tradeins.LocalTradeInsRepository
import com.ralrovio.tradeins.selection.BuyBackSelectionScreenModel.Events
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

class BuyBackSelectionScreen(
    private val buybackUuid: String,
) : Screen {

    /**
     * uniqueScreenKey gives each instance its own key, so screen models are not shared between two
     * instances, even for the same buybackUuid.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val userRepository = LocalUserRepository.current
        val tradeinRepository = LocalTradeInsRepository.current
        val organizationRepository = LocalOrganizationRepository.current
        val store = LocalStore.currentOrThrow
        val organization = LocalOrganization.currentOrThrow
        // This may be null, and then Notification events are silently dropped by the safe call
        // below.
        val notification: NotificationHostState? = compositionLocalValue(TradeInsDashboard.Notification)
        // The lambda runs only the first time for this screen's key, so the model keeps the store,
        // organization and repositories captured then, even if these locals change later.
        val model = rememberScreenModel {
            BuyBackSelectionScreenModel(
                buybackUuid = buybackUuid,
                store = store,
                organization = organization,
                userRepository = userRepository,
                tradeInsRepository = tradeinRepository,
                organizationRepository = organizationRepository,
            )
        }
        val navigator = LocalNavigator.currentOrThrow
        // Keyed on Unit, collection starts once, and collect suspends until the effect is
        // cancelled when the screen leaves composition.
        LaunchedEffect(Unit) {
            model.eventsFlow.onEach {
                when (it) {
                    is Events.OnDeviceConnection -> navigator.push(
                        TradeInsDeviceConnectionScreen(
                            type = CheckinFeatureTypes.BUYBACK,
                            tradeIn = it.tradeIn,
                            deviceType = it.deviceType,
                            selectedTest = it.testType
                        )
                    )
                    is Events.Notification -> notification?.showNotification(
                        it.title,
                        it.message,
                        it.type
                    )
                }
            }.collect()
        }
        BuyBackSelectionScreenComposable(
            model = model,
            pop = LocalPop.currentOrThrow
        )
    }
}
