/*
 * Builds the buy-back purchase screen model from composition locals and the screen's two
 * constructor arguments, then renders BuyBackPurchaseComposable with it. One LaunchedEffect
 * collects the model's events while Content stays in composition and turns each one into
 * navigation or a notification. Pay-now pops to the root and pushes the summary dashboard for the
 * same buy-back uuid, while cancel only pops. Notifications go to an optional host looked up by
 * key.
 */
package com.ralrovio.tradeins.purchase

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinModes
import com.ralrovio.checkin.android.uiComposables.uiViews.localAndroidDataRepository
import com.ralrovio.checkin.base.localOrganizationRepository
import com.ralrovio.checkin.base.localOrganization
import com.ralrovio.checkin.base.localPusherRepository
import com.ralrovio.checkin.base.localStore
import com.ralrovio.checkin.base.localUser
import com.ralrovio.checkin.base.TradeInsDashboard
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.customer.localCustomerRepository
import com.ralrovio.checkin.device.localDeviceDataRepository
import com.ralrovio.checkin.device.localDeviceRepository
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.coroutines.withUIContext
import com.ralrovio.tradeins.LocalTradeInsRepository
import com.ralrovio.tradeins.summary.SummaryDashboardScreen
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class BuyBackPurchaseScreen(
    private val buybackUuid: String,
    private val deviceType: DeviceTypes
) : Screen {

    /**
     * A fresh unique key per instance means two screens for the same buybackUuid are distinct
     * stack entries, each with its own screen model.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Falls back to the navigator itself when there is no parent, so the non-manual push then
        // lands on the same navigator that was just popped.
        val parentNavigator = navigator.parent ?: navigator

        val tradeInsRepository = LocalTradeInsRepository.current
        val customerRepository = localCustomerRepository.current
        val pusherRepository = localPusherRepository.current
        val deviceDataRepository = localDeviceDataRepository.current
        val androidDataRepository = localAndroidDataRepository.current
        val deviceRepository = localDeviceRepository.current
        val organizationRepository = localOrganizationRepository.current

        val store = localStore.currentOrThrow
        val organization = localOrganization.currentOrThrow
        val user = localUser.currentOrThrow
        // This value is nullable, and the calls below use safe calls, so notification events are
        // silently dropped when no host is registered under this key.
        val notificationHostState = compositionLocalValue<NotificationHostState?>(key = TradeInsDashboard.Notification)

        // The factory runs once for this screen, so the user, store, organization and repositories
        // captured on first composition stay in the model even if the locals change later.
        val screenModel = rememberScreenModel {
            BuyBackPurchaseScreenModel(
                user,
                store,
                organization,
                buybackUuid,
                pusherRepository,
                tradeInsRepository,
                customerRepository,
                deviceDataRepository,
                androidDataRepository,
                deviceRepository,
                organizationRepository,
                deviceType
            )
        }


        // A Unit key starts the collection once and cancels it when Content leaves composition.
        LaunchedEffect(key1 = Unit) {
            screenModel.eventsFlow.onEach {
                when (it) {
                    is BuyBackPurchaseScreenModel.Events.OnPayNow -> {
                        // In manual mode the summary is pushed onto this screen's own navigator.
                        // Other modes push it onto the parent.
                        if (organization.tradeinMode == TradeinModes.MANUAL) {
                            navigator.popUntilRoot()
                            navigator.push(SummaryDashboardScreen(buybackUuid, CheckinFeatureTypes.BUYBACK))
                        } else {
                            // Only non-manual modes switch to the UI context before navigating;
                            // manual mode navigates on the collector's own context. popUntilRoot also
                            // empties the parents, so the summary goes on the parent that stays shown.
                            withUIContext {
                                navigator.popUntilRoot()
                                parentNavigator.push(SummaryDashboardScreen(buybackUuid, CheckinFeatureTypes.BUYBACK))
                            }
                        }
                    }

                    is BuyBackPurchaseScreenModel.Events.Notification -> {
                        // This runs inside the collector, so it is cancelled along with the
                        // effect.
                        notificationHostState?.showNotification(it.title, it.message, it.type)
                    }

                    is BuyBackPurchaseScreenModel.Events.GlobalNotification -> {
                        // This is launched outside the effect's scope, so the notification is not
                        // cancelled when the screen leaves composition, and the collector does not
                        // wait for it before handling the next event.
                        GlobalScope.launch {
                            notificationHostState?.showNotification(it.title, it.message, it.type)
                        }
                    }

                    BuyBackPurchaseScreenModel.Events.OnCancel -> {
                        // popUntilRoot also empties the parents: the dashboard's own list shows,
                        // with the cancelled trade-in's screens gone.
                        navigator.popUntilRoot()
                    }
                }
            }.collect()
        }

        BuyBackPurchaseComposable(screenModel = screenModel)
    }
}
