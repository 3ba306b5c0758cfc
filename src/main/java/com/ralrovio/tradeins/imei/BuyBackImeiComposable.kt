package com.ralrovio.tradeins.imei

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.currentOrThrow
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.LocalAppVersion
import com.ralrovio.checkin.base.LocalEnableTerminalSettings
import com.ralrovio.checkin.base.LocalGoToSettings
import com.ralrovio.checkin.base.LocalLogOut
import com.ralrovio.checkin.base.LocalOrganization
import com.ralrovio.checkin.base.LocalReportBug
import com.ralrovio.checkin.base.LocalShowStatusAutomation
import com.ralrovio.checkin.base.LocalStore
import com.ralrovio.checkin.base.LocalTotalStores
import com.ralrovio.checkin.base.LocalUser
import com.ralrovio.checkin.base.compose.PopupUI
import com.ralrovio.checkin.base.uiControls.VerticalDividerUI
import com.ralrovio.checkin.base.user.uiControls.UserMenu
import com.ralrovio.checkin.base.util.Roboto
import com.ralrovio.checkin.diagnostic.table.diagnosticCreditComposable
import com.ralrovio.checkin.diagnostic.testing.verticalDivider
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel
import dev.icerock.moko.resources.compose.stringResource

@Composable
fun BuyBackImeiScreenModel.BuyBackImeiComposable() {
    // Every new state value triggers a recomposition of the whole screen, including both popups.
    val state by this.state.collectAsState()
    // The two weights split the height 1.5:9, so the header gets about 14% (1.5 / 10.5) and the
    // body about 86%, whatever the screen size.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: title, credits, trade-in id, QR code and user menu
        Row(
            modifier = Modifier
                .weight(1.5f)
                .fillMaxWidth()
                .padding(start = 40.dp, top = 26.dp, end = 36.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Both header texts are limited to one line with an ellipsis, so longer localized
            // strings are cut off instead of pushing the header taller.
            Column {
                Text(
                    text = stringResource(MR.strings.fill_out_form_information),
                    color = Color(0xFF434343),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Roboto.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    text = stringResource(MR.strings.follow_instructions_shown_below_begin_process),
                    color = Color(0xFF777777),
                    fontSize = 20.sp,
                    fontWeight = FontWeight(400),
                    fontFamily = Roboto.Light,
                    lineHeight = 25.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The fixed 360dp width keeps this block the same size whatever the credits show.
                // Its content is pushed to the right edge, next to the trade-in id.
                Column(
                    modifier = Modifier.width(360.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    Row {
                        Column {
                            // The toggle passes true when the credits dialog is not the open modal
                            // and false when it is.
                            diagnosticCreditComposable(
                                credits = state.actualDiagnosticCredits,
                            ) {
                                // Toggles the credits dialog
                                onCreditsClick(state.modal != TestThisDeviceScreenModel.Dialog.Credits)
                            }
                        }
                        Spacer(Modifier.width(21.dp))
                        // 56dp minus 9dp of padding top and bottom leaves 38dp for the divider.
                        Column(
                            modifier = Modifier
                                .height(56.dp)
                                .padding(top = 9.dp, bottom = 9.dp),
                        ) {
                            verticalDivider()
                        }
                    }
                }
                Spacer(Modifier.width(18.dp))
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = stringResource(MR.strings.trade_in_id),
                        color = Color(0xFF434343),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = Roboto.Regular,
                        lineHeight = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The id is shown upper-cased with a fixed prefix, for example "ab12" becomes
                    // "BB-AB12".
                    Text(
                        text = "BB-" + state.buybackUuid.uppercase(),
                        color = Color(0xFF434343),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = Roboto.Regular,
                        lineHeight = 20.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // When there is no QR bitmap, nothing is drawn here, but the spacers on both sides
                // still leave a 28dp gap (10 + 18).
                state.qrCode?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.size(50.dp),
                    )
                }
                Spacer(Modifier.width(18.dp))
                VerticalDividerUI(30.dp)
                Spacer(Modifier.width(18.dp))
                // currentOrThrow throws if no value has been provided for that local, so this
                // screen needs every one of these locals supplied above it.
                val goToSettings = LocalGoToSettings.currentOrThrow
                UserMenu(
                    pushChangeStore = goToSettings.pushChangeStore,
                    pushAccountSettings = goToSettings.pushAccountSettings,
                    pushStatusSettings = goToSettings.pushStatusSettings,
                    pushPrintingSettings = goToSettings.pushPrintingSettings,
                    user = LocalUser.currentOrThrow,
                    store = LocalStore.currentOrThrow,
                    organization = LocalOrganization.currentOrThrow,
                    logOut = LocalLogOut.currentOrThrow,
                    width = Dp.Unspecified,
                    height = Dp.Unspecified,
                    // Terminal settings are only offered when enabled for this build
                    pushTerminalSettings = if (LocalEnableTerminalSettings.current) {
                        goToSettings.pushTerminalSettings
                    } else {
                        null
                    },
                    totalStores = LocalTotalStores.currentOrThrow,
                    appVersion = LocalAppVersion.currentOrThrow,
                    showStatusAutomation = LocalShowStatusAutomation.current,
                    reportBug = LocalReportBug.currentOrThrow,
                )
            }
        }
        // Body: IMEI form on the left, testing panel on the right
        Column(
            modifier = Modifier
                .weight(9f)
                .fillMaxWidth()
                .padding(start = 40.dp, end = 12.dp, top = 16.dp, bottom = 0.dp),
        ) {
            Row(modifier = Modifier.fillMaxSize()) {
                Column {
                    // imeiNotVerified is always the negation of imeiVerified, so the two flags can
                    // never disagree.
                    BuyBackImeiContent(
                        imei = state.imei,
                        color = state.color,
                        status = state.imeiStatus,
                        memory = state.memory,
                        brand = state.brand,
                        model = state.model,
                        modelNumber = state.modelNumber,
                        imeiVerified = state.imeiVerified,
                        devicePowerOn = state.devicePowerOn,
                        deviceBroken = state.deviceBroken,
                        imeiNotVerified = !state.imeiVerified,
                        loading = state.loading,
                        msgError = state.msgError,
                        onImei = { onImeiChanged(it) },
                        onPowerOn = { onPowerOnChanged(it) },
                        onBroken = { onBrokenChanged(it) },
                        onRun = { onRunImei() },
                    )
                }
                // The 10dp start padding is the only gap between the form and the testing panel.
                Column(modifier = Modifier.padding(start = 10.dp)) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, Color(0xFFE0E0E0)),
                    ) {
                        // The panel receives the whole state rather than chosen fields, so it
                        // recomposes whenever any field changes.
                        BuyBackImeiSurfaceContent(state)
                    }
                }
            }
        }
    }
    // onDismiss does nothing, so the popup cannot close itself. It stays open until state.modal
    // changes, for example through the credits toggle.
    PopupUI(
        state.modal == TestThisDeviceScreenModel.Dialog.Credits,
        onDismiss = {},
        width = 470.dp,
        height = 488.dp,
    ) {
        // The popup body is built from the same state snapshot as the screen, so the credits it
        // shows match the header.
        CreditsPopupContent(state)
    }
    // modal holds a single value, so this popup and the credits popup are never shown together.
    PopupUI(
        state.modal == TestThisDeviceScreenModel.Dialog.NotEnoughAdCoins,
        onDismiss = {},
        width = 292.dp,
        height = 421.dp,
    ) {
        NotEnoughAdCoinsPopupContent()
    }
}
