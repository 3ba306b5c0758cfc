/*
 * Hosts the trade-ins area of the app inside its own nested Voyager navigator, whose root screen
 * is the manager list or the standard list depending on the feature passed in. The screen model's
 * selected-buyback flow, customer flow and one notification host are handed to nested screens
 * through composition locals. Events from the model become on-screen notifications. When a
 * customer arrives while a buyback is selected, the customer is attached to it, the organization's
 * trade-in settings are fetched, and either the IMEI screen or the selection screen is pushed.
 * BuybackIdAndUser draws the id, QR code and user menu overlay, and translate maps statuses to
 * localized labels.
 */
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.localization.MR
import com.adcentral.localization.two.AR
import com.ralrovio.checkin.base.LocalAppVersion
import com.ralrovio.checkin.base.LocalEnableTerminalSettings
import com.ralrovio.checkin.base.LocalGoToSettings
import com.ralrovio.checkin.base.LocalLogOut
import com.ralrovio.checkin.base.LocalReportBug
import com.ralrovio.checkin.base.LocalShowStatusAutomation
import com.ralrovio.checkin.base.LocalTotalStores
import com.ralrovio.checkin.base.uiControls.VerticalDividerUI
import com.ralrovio.checkin.base.uiControls.generateQRCode
import com.ralrovio.checkin.base.user.uiControls.UserMenu
import com.ralrovio.checkin.base.util.Roboto
import com.ralrovio.coroutines.withIOContext
import dev.icerock.moko.resources.compose.stringResource

/**
 * The feature value is read once per composition to choose the nested navigator's root screen;
 * only BUYBACK_MANAGER selects the manager screen, and every other feature gets the standard list.
 */
class TradeInsDashboardScreen(private val feature: CheckinFeatureTypes) : Screen {
    /**
     * uniqueScreenKey gives each instance its own key, so two dashboards created with different
     * features are not treated as the same screen by the navigator.
     */
    override val key: ScreenKey = uniqueScreenKey

    /**
     * Nested screens receive the model's mutable flow itself, so writing a uuid into it from any
     * child is what arms the customer listener further down and fills the id overlay.
     */
    object SelectedBuyBack : CompositionLocalKey<MutableStateFlow<String?>>

    @Composable
    override fun Content() {
        /**
         * currentOrThrow fails at composition if an ancestor has not provided these locals; user,
         * store and organization are captured here for the customer handler below.
         */
        val user = LocalUser.currentOrThrow
        val store = LocalStore.currentOrThrow
        val organization = LocalOrganization.currentOrThrow
        val organizationRepository = LocalOrganizationRepository.current
        val tradeInsRepository = LocalTradeInsRepository.current
        val customerRepository = LocalCustomerRepository.current
        /**
         * rememberScreenModel keeps one model per screen across recompositions, so the selected
         * buyback and both flows survive while this screen stays on the stack.
         */
        val screenModel = rememberScreenModel {
            TradeInsDashboardScreenModel(tradeInsRepository, customerRepository)
        }

        /**
         * One host is remembered and registered under both the trade-ins and tickets notification
         * keys, so screens built for either dashboard post into the same NotificationUI here.
         */
        val notificationHostState = remember {
            NotificationHostState()
        }

        /**
         * Collected as state only to drive the overlay; the customer handler reads the flow's
         * value directly instead, so it sees the latest selection without restarting.
         */
        val buybackUuid by screenModel.selectedBuyBack.collectAsState()

        CompositionLocalProvider(
            {
                add(SelectedBuyBack, screenModel.selectedBuyBack)
                add(CustomersList.CustomerListener, screenModel.customersFlow)
                add(TradeInsDashboard.Notification, notificationHostState)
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
                                // Only screens marked as customer modules get the overlay. With no
                                // selection an empty string is passed, which shows the bare "BB-"
                                // label and no QR code.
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
                    // Placed after the navigator inside the same Box so notifications draw above
                    // whatever screen is showing.
                    NotificationUI(
                        notificationHostState = notificationHostState,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 100.dp, end = 26.dp),
                    )
                }
                // Keyed on Unit, this collection runs once for the life of the composition;
                // Notification is the only event case handled.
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
                // Keyed on the flow and navigator, so a new navigator restarts collection and
                // resets the debounce timestamp.
                LaunchedEffect(screenModel.customersFlow, navigator) {
                    var lastValue: Instant? = null
                    screenModel.customersFlow
                        .filterNotNull()
                        .onEach { customer ->
                            val buybackUuid = screenModel.selectedBuyBack.value
                            // With no buyback selected the customer is dropped and does not start
                            // the 3-second window.
                            if (buybackUuid == null) {
                                return@onEach
                            }
                            // Ignore customers arriving within 3 seconds of the previous one
                            lastValue
                                ?.let {
                                    // The window is measured from the last handled customer, not
                                    // the last arrival: customers at 0s, 2s and 4s give handled,
                                    // dropped, handled, because the dropped one never updates
                                    // lastValue.
                                    if (Clock.System.now() - it < 3.seconds) {
                                        return@onEach
                                    }
                                }
                            // The timestamp is taken before the update and settings calls, so a
                            // slow request does not stretch the window.
                            lastValue = Clock.System.now()
                            // The customer is attached to the buyback before any navigation, so
                            // the pushed screen starts from an already linked trade-in.
                            screenModel.updateCustomerId(
                                userId = user.id,
                                buybackUuid = buybackUuid,
                                customerId = customer.id,
                            )
                            // Non-standard organizations use their own id; standard ones prefer
                            // the AdCentral id from the repository, converted to Int, and fall
                            // back to their own id when none is stored.
                            val organizationId = if (organization.type != OrganizationTypes.STANDARD) {
                                organization.id
                            } else {
                                organizationRepository.getAdCentralOrganizationId()?.toInt() ?: organization.id
                            }
                            // Stores without a country are looked up with the "US" code.
                            val code = store.country?.code ?: "US"
                            val settings = tradeInsRepository.getTradeInSettings(organizationId, code)
                            // Missing settings count as AUTOMATED_IOS, so only an explicit MANUAL
                            // mode sends the user to IMEI entry; every other mode opens the
                            // selection screen.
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

/**
 * Lays out, left to right: the label and id column, the QR code, a divider, and the user menu; the
 * QR code is omitted while it is still being generated or when there is no id.
 */
@Composable
fun BuybackIdAndUser(modifier: Modifier, buybackUuid: String) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                stringResource(MR.strings.trade_in_id),
                fontSize = 15.sp,
                fontWeight = FontWeight.W500,
                fontFamily = Roboto.regular,
                lineHeight = 15.sp,
                color = Color(0xFF434343),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,

                )
            Spacer(Modifier.height(6.dp))
            // The id is shown uppercased after a fixed prefix, so "ab12" displays as "BB-AB12";
            // one line, ellipsized if too long.
            Text(
                "BB-${buybackUuid.uppercase()}",
                fontSize = 17.sp,
                fontWeight = FontWeight.W500,
                fontFamily = Roboto.regular,
                lineHeight = 20.sp,
                color = Color(0xFF434343),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(10.dp))
        // QR code of the trade-in id, generated on the IO context
        val qrCode by produceState<ImageBitmap?>(null, buybackUuid) {
            if (buybackUuid.isNotEmpty()) {
                value = withIOContext { generateQRCode(buybackUuid) }
            }
        }
        qrCode?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier
                    .size(50.dp)
            )
        }
        Spacer(Modifier.width(18.dp))
        VerticalDividerUI(height = 30.dp)
        Spacer(Modifier.width(18.dp))

        // All of these except the terminal-settings flag and status-automation flag use
        // currentOrThrow, so the overlay only composes under a tree that provides them.
        val goToSettings = LocalGoToSettings.currentOrThrow
        val user = LocalUser.currentOrThrow
        val store = LocalStore.currentOrThrow
        val organization = LocalOrganization.currentOrThrow
        val logOut = LocalLogOut.currentOrThrow
        val enableTerminalSettings = LocalEnableTerminalSettings.current
        // The terminal settings action is passed only when the local flag enables it; otherwise
        // UserMenu receives null.
        val terminalSettings =
            if (enableTerminalSettings) goToSettings.pushTerminalSettings else null
        val totalStores = LocalTotalStores.currentOrThrow
        val appVersion = LocalAppVersion.currentOrThrow
        val showStatusAutomation = LocalShowStatusAutomation.current

        // Width is left unspecified so the menu sizes to its content, with a fixed 63dp height to
        // line up with the id column.
        UserMenu(
            user = user,
            store = store,
            organization = organization,
            totalStores = totalStores,
            appVersion = appVersion,
            logOut = logOut,
            pushChangeStore = goToSettings.pushChangeStore,
            pushAccountSettings = goToSettings.pushAccountSettings,
            pushStatusSettings = goToSettings.pushStatusSettings,
            pushPrintingSettings = goToSettings.pushPrintingSettings,
            width = Dp.Unspecified,
            height = 63.dp,
            pushTerminalSettings = terminalSettings,
            reportBug = LocalReportBug.currentOrThrow,
            showStatusAutomation = showStatusAutomation
        )
    }
}

/**
 * Exhaustive over the status enum as an expression, so adding a status fails compilation until it
 * is mapped here. STARTED and APPROVED share the in-progress label, and CANCELLED comes from the
 * AR string bundle rather than MR.
 */
fun TradeinStatusModes.translate() = when (this) {
    TradeinStatusModes.PURCHASED -> MR.strings.purchased.localized()
    TradeinStatusModes.STARTED -> MR.strings.in_progress.localized()
    TradeinStatusModes.SHIPPED -> MR.strings.shipped.localized()
    TradeinStatusModes.APPROVED -> MR.strings.in_progress.localized()
    TradeinStatusModes.SOLD_ELSEWHERE -> MR.strings.sold_elsewhere.localized()
    TradeinStatusModes.COMPLETED -> MR.strings.completed.localized()
    TradeinStatusModes.LABEL_SENT -> MR.strings.label_sent.localized()
    TradeinStatusModes.PROCESSING -> MR.strings.processing.localized()
    TradeinStatusModes.CANCELLED -> AR.strings.canceled.localized()
}
