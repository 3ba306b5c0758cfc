/*
 * Shows a trade-in summary inside its own nested navigator and lays a header over it with the
 * buyback id, a copy button, a QR code and the user menu. The screen model's customersFlow goes to
 * that navigator together with CustomersList.CustomerListener, and the same flow is collected
 * here: each non-null customer is written to the buyback and the picker is popped. Events from the
 * screen model become notifications when a host is provided. BuyBackIdAndSettings reads most of
 * its composition locals with currentOrThrow, so an ancestor must provide them or composition
 * fails.
 */
package com.ralrovio.tradeins.summary

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.currentOrThrow

import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.AdCentralScreenTransition
import com.ralrovio.checkin.base.CustomersList
import com.ralrovio.checkin.base.TradeInsDashboard
import com.ralrovio.checkin.base.VoyagerComponent
import com.ralrovio.checkin.base.compose.onPointerEvent
import com.ralrovio.checkin.base.localAppVersion
import com.ralrovio.checkin.base.localEnableTerminalSettings
import com.ralrovio.checkin.base.localGoToSettings
import com.ralrovio.checkin.base.localLogOut
import com.ralrovio.checkin.base.localOrganization
import com.ralrovio.checkin.base.localReportBug
import com.ralrovio.checkin.base.localShowStatusAutomation
import com.ralrovio.checkin.base.localStore
import com.ralrovio.checkin.base.localTotalStores
import com.ralrovio.checkin.base.localUser
import com.ralrovio.checkin.base.uiControls.IconButtonUI
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.base.uiControls.VerticalDividerUI
import com.ralrovio.checkin.base.uiControls.generateQRCode
import com.ralrovio.checkin.base.user.uiControls.UserMenu
import com.ralrovio.checkin.base.util.Roboto
import com.ralrovio.checkin.base.util.setTextSafely
import com.ralrovio.checkin.base.withLocalPop
import com.ralrovio.checkin.keyvalue.Navigator
import com.ralrovio.checkin.keyvalue.compositionLocalValue
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.withIOContext
import com.ralrovio.tradeins.LocalTradeInsRepository

import dev.icerock.moko.resources.compose.stringResource

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach

/**
 * Root screen for one buyback: buybackId and featureType are passed to the first SummaryScreen,
 * and buybackId is also used for customer updates and the header.
 */
class SummaryDashboardScreen(
    private val buybackId: String,
    private val featureType: CheckinFeatureTypes
) : Screen {

    /**
     * uniqueScreenKey makes every instance's key distinct, so two screens for the same buybackId
     * are still separate navigator entries with separate screen models.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        // An ancestor must provide the repository. The factory below reads it only when the model
        // is first created, so a later change of this local does not reach an existing model.
        val tradeInsRepository: TradeInsRepository = LocalTradeInsRepository.current

        // Nullable: when no host is provided, the safe call below skips the notification and the
        // event is still consumed.
        val notificationHostState: NotificationHostState? =
            compositionLocalValue(TradeInsDashboard.Notification)

        // rememberScreenModel keeps one model per screen key across recompositions, so
        // customersFlow and eventsFlow stay the same objects between passes.
        val screenModel: SummaryDashboardScreenModel =
            rememberScreenModel { SummaryDashboardScreenModel(tradeInsRepository) }


        // The nested navigator starts at SummaryScreen. It gets the customer listener key and the
        // same customersFlow that the effect below watches.
        Navigator(
            SummaryScreen(buybackId, featureType),
            CustomersList.CustomerListener,
            screenModel.customersFlow
        ){ navigator ->
            withLocalPop(navigator) {
                // The Box draws its children in order, so the header is composed after the screen
                // content and sits on top of it at the top-start corner.
                AdCentralScreenTransition(navigator) { screen ->
                    Box(Modifier, Alignment.TopStart){
                        screen.Content()
                        // Only the summary and the customer module show the header. Any other
                        // screen pushed on this navigator is drawn without the id, the QR code or
                        // the menu.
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
                // The effect is keyed on the flow and the navigator, so it restarts if either
                // changes. filterNotNull drops null emissions, and every non-null customer leads
                // to one updateCustomerId call followed by one pop.
                screenModel.customersFlow
                    .filterNotNull()
                    .onEach { customer ->
                        screenModel.updateCustomerId(buybackId, customer.id)
                        navigator.pop()
                    }.collect()
            }
        }

        // Keyed on Unit, so it starts once while Content stays in composition. collect() runs
        // until the effect is cancelled. Notification is the only event kind handled.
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

/**
 * Header row, aligned to the end: an id label with a copy button, the QR code, a divider and the
 * user menu. The caller's onCopyId runs after every copy click.
 */
@Composable
fun BuyBackIdAndSettings(
    buybackUuid: String,
    onCopyId: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 26.dp, end = 36.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val clipboardManager = LocalClipboardManager.current
        var focused by remember { mutableStateOf(false) }

        Column(
            modifier = Modifier.height(50.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.End
        ) {
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Kept to one line with an ellipsis, so a long localized label is cut rather than
                // pushing the id row down.
                Text(
                    text = stringResource(MR.strings.trade_in_id),
                    color = Color(0xFF434343),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.W500,
                    fontFamily = Roboto.regular,
                    lineHeight = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Column(
                    Modifier
                        .onPointerEvent(PointerEventType.Enter) {
                            focused = true
                        }
                        .onPointerEvent(PointerEventType.Exit) {
                            focused = false
                        }
                        .size(40.dp), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Copies the raw buybackUuid, not the displayed form. For "ab12" the clipboard
                    // gets "ab12" while the text shows "BB-AB12". onCopyId runs after
                    // setTextSafely returns.
                    IconButtonUI(
                        onClick = {
                            setTextSafely(
                                clipboardManager,
                                AnnotatedString(buybackUuid)
                            )
                            onCopyId()
                        },
                        icon = "icons/copy-icon.svg",
                        hoverIcon = "icons/copy-icon-hover.svg",
                        hoverEnabled = true,
                        tint = Color(0xFFF9F9F9),
                        iconWidth = 16.dp,
                        iconHeight = 16.dp,
                        tooltip = stringResource(MR.strings.checkins_detail_copy_clipboard),
                        isEnabled = true,
                    )
                }

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The displayed id is the prefix "BB-" plus the uppercased uuid, on one line
                    // with an ellipsis, so a long id is cut at the end.
                    Text(
                        text = "BB-" + buybackUuid.uppercase(),
                        color = Color(0xFF434343),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = Roboto.regular,
                        lineHeight = 20.sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        }

        Spacer(Modifier.width(10.dp))

        // The value starts as null and is set when generateQRCode, run inside withIOContext,
        // returns. Because buybackUuid is the key, a new uuid restarts the generation.
        val qrImage by produceState<ImageBitmap?>(initialValue = null, buybackUuid) {
            value = withIOContext { generateQRCode(buybackUuid) }
        }
        // Nothing is drawn while the bitmap is null, so the divider and menu shift by the 50dp
        // image once it arrives.
        qrImage?.let { image ->
            Image(
                image,
                null,
                Modifier
                    .size(50.dp)
            )
        }

        Spacer(Modifier.width(18.dp))
        VerticalDividerUI(30.dp)
        Spacer(Modifier.width(18.dp))

        // currentOrThrow throws when no GoToSettings is provided. The same holds for user, store,
        // organization, totalStores, logOut, appVersion and reportBug below.
        val goToSettings: VoyagerComponent.GoToSettings = localGoToSettings.currentOrThrow
        // Unspecified offsets leave the menu position to UserMenu. showStatusAutomation uses plain
        // current, so it does not throw when missing. pushTerminalSettings is null unless
        // localEnableTerminalSettings is true.
        UserMenu(
            user = localUser.currentOrThrow,
            store = localStore.currentOrThrow,
            organization = localOrganization.currentOrThrow,
            totalStores = localTotalStores.currentOrThrow,
            logOut = localLogOut.currentOrThrow,
            menuOffsetX = Dp.Unspecified,
            menuOffsetY = Dp.Unspecified,
            pushChangeStore = goToSettings.pushChangeStore,
            pushPrintingSettings = goToSettings.pushPrintingSettings,
            pushAccountSettings = goToSettings.pushAccountSettings,
            showStatusAutomation = localShowStatusAutomation.current,
            pushStatusSettings = goToSettings.pushStatusSettings,
            pushTerminalSettings = if (localEnableTerminalSettings.current) goToSettings.pushTerminalSettings else null,
            appVersion = localAppVersion.currentOrThrow,
            reportBug = localReportBug.currentOrThrow,
        )
    }
}
