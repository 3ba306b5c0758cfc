package com.ralrovio.tradeins

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.navigator.currentOrThrow

import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.localization.MR
import com.adcentral.localization.two.AR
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
import com.ralrovio.checkin.base.uiControls.VerticalDividerUI
import com.ralrovio.checkin.base.uiControls.generateQRCode
import com.ralrovio.checkin.base.user.uiControls.UserMenu
import com.ralrovio.checkin.base.util.Roboto
import com.ralrovio.coroutines.withIOContext

import dev.icerock.moko.resources.compose.stringResource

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
            // Single-line text with ellipsis and no soft wrap keeps the header height fixed
            // whatever the translation length.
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
            // The QR code is only generated for a non-empty id. With an empty id nothing new is
            // produced, and no image is drawn unless an earlier value is still held.
            if (buybackUuid.isNotEmpty()) {
                // Encoding runs on the IO context so it stays off the UI thread. The QR code holds
                // the raw id, not the "BB-" label shown beside it.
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

        // currentOrThrow throws when no provider supplies the local, so this composable must sit
        // inside providers for all of these. Only the terminal-settings flag and the
        // status-automation flag are read with current.
        val goToSettings = LocalGoToSettings.currentOrThrow
        val user = LocalUser.currentOrThrow
        val store = LocalStore.currentOrThrow
        val organization = LocalOrganization.currentOrThrow
        val logOut = LocalLogOut.currentOrThrow
        val enableTerminalSettings = LocalEnableTerminalSettings.current
        // When terminal settings are disabled, the menu gets null instead of a callback.
        val terminalSettings =
            if (enableTerminalSettings) goToSettings.pushTerminalSettings else null
        val totalStores = LocalTotalStores.currentOrThrow
        val appVersion = LocalAppVersion.currentOrThrow
        val showStatusAutomation = LocalShowStatusAutomation.current

        UserMenu(
            user = user,
            store = store,
            organization = organization,
            totalStores = totalStores,
            appVersion = appVersion,
            logOut = logOut,
            changeStore = goToSettings.pushChangeStore,
            pushAccountSettings = goToSettings.pushAccountSettings,
            pushStatusSettings = goToSettings.pushStatusSettings,
            pushPrintingSettings = goToSettings.pushPrintingSettings,
            containerWidth = Dp.Unspecified,
            height = 63.dp,
            pushTerminalSettings = terminalSettings,
            reportBug = LocalReportBug.currentOrThrow,
            showStatusAutomation = showStatusAutomation
        )
    }
}

/**
 * The when has no else branch, so adding a status mode stops compiling until it is mapped here.
 */
fun TradeinStatusModes.translate() = when (this) {
    TradeinStatusModes.PURCHASED -> MR.strings.purchased.localized()
    TradeinStatusModes.STARTED -> MR.strings.in_progress.localized()
    TradeinStatusModes.SHIPPED -> MR.strings.shipped.localized()
    // APPROVED shares the in-progress label with STARTED, so these two statuses look the same to
    // the user.
    TradeinStatusModes.APPROVED -> MR.strings.in_progress.localized()
    TradeinStatusModes.SOLD_ELSEWHERE -> MR.strings.sold_elsewhere.localized()
    TradeinStatusModes.COMPLETED -> MR.strings.completed.localized()
    TradeinStatusModes.LABEL_SENT -> MR.strings.label_sent.localized()
    TradeinStatusModes.PROCESSING -> MR.strings.processing.localized()
    // This label comes from the AR string set, unlike the others, which use MR.
    TradeinStatusModes.CANCELLED -> AR.strings.canceled.localized()
}
