/*
 * Shows the buy-back quotes screen. It reads the user, store, organization and repositories from
 * composition locals and hands them to a screen model built once per screen. A launched effect
 * then listens to the model's events while the screen stays in composition. Notifications go to
 * the dashboard's notification host, and trade-in events push the device connection screen for a
 * buyback.
 */
package com.ralrovio.tradeins.quotes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.ralrovio.checkin.base.TradeInsDashboard
import com.ralrovio.checkin.base.localOrganization
import com.ralrovio.checkin.base.localOrganizationRepository
import com.ralrovio.checkin.base.localPop
import com.ralrovio.checkin.base.localStore
import com.ralrovio.checkin.base.localUser
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.checkIn.tickets.connection.TradeInsDeviceConnectionScreen
import com.ralrovio.checkin.customer.localCustomerRepository
import com.ralrovio.checkin.device.localDeviceRepository
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.tradeins.LocalTradeInsRepository
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration.Companion.seconds

/**
 * initialQuoteUuid is passed unchanged to the screen model, and null is the default.
 */
class BuyBackQuoteScreen(
    private val initialQuoteUuid: String? = null
) : Screen {
    /**
     * uniqueScreenKey gives each instance its own key, so two copies on the navigator stack don't
     * share a remembered screen model.
     */
    override val key = uniqueScreenKey

    @Composable
    override fun Content() {
        // Each currentOrThrow call fails composition if no value has been provided above this
        // screen.
        val user = localUser.currentOrThrow
        val store = localStore.currentOrThrow
        val organization = localOrganization.currentOrThrow
        val tradeInsRepository = LocalTradeInsRepository.current
        val organizationRepository = localOrganizationRepository.current
        val deviceRepository = localDeviceRepository.current
        val customerRepository = localCustomerRepository.current
        // This host may be null, and then notification events are dropped without error.
        val notificationHostState: NotificationHostState? = TradeInsDashboard.Notification.compositionLocalValue()
        val navigator = LocalNavigator.currentOrThrow
        // The model is created only on the first composition for this key, so later changes to
        // these locals don't reach it.
        val screenModel = rememberScreenModel {
            BuyBackQuotesScreenModel(
                user,
                store,
                organization,
                tradeInsRepository,
                organizationRepository,
                deviceRepository,
                customerRepository,
                initialQuoteUuid
            )
        }
        // With a Unit key the effect starts once and is cancelled when the screen leaves
        // composition, which also ends collect.
        LaunchedEffect(Unit) {
            var lastValue: Instant? = null
            screenModel.eventsFlow.onEach {
                when (it) {
                    is BuyBackQuotesScreenModel.Events.Notification -> {
                        notificationHostState?.showNotification(
                            it.title,
                            it.message,
                            it.type
                        )
                    }

                    is BuyBackQuotesScreenModel.Events.TradeInNow -> {
                        // Ignore repeated trade-in requests within three seconds
                        lastValue?.let { previous ->
                            if (Clock.System.now() - previous < 3.seconds) return@onEach
                        }
                        // Ignored events don't refresh the timestamp. Events at 0s, 2s and 3.5s
                        // push at 0s and 3.5s and drop the one at 2s.
                        lastValue = Clock.System.now()
                        navigator.push(
                            TradeInsDeviceConnectionScreen(
                                type = CheckinFeatureTypes.BUYBACK,
                                tradeIn = it.tradeIn,
                                deviceType = it.deviceType,
                                selectedTest = it.testType
                            )
                        )
                    }
                }
            }.collect()
        }
        // The pop action from localPop is handed to the composable along with the model.
        BuyBackQoutesComposable(screenModel, localPop.currentOrThrow)
    }
}
