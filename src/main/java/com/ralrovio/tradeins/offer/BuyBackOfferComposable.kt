/*
 * Shows the offer screen for one device: its identity fields, telephony details, the price, and
 * two buttons that move the flow forward. All values come from one collected state, so any change
 * the model publishes redraws the screen. Acceptance must come before continuing, because the
 * model's acceptedOffer flag enables one button and disables the other.
 */
package com.ralrovio.tradeins.offer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.format2Decimals
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.checkin.base.uiControls.NotificationUI
import com.ralrovio.checkin.base.uiControls.ThemeButton
import com.ralrovio.checkin.base.util.Roboto
import dev.icerock.moko.resources.compose.stringResource

/** The offer for the tested device: its details, IMEI status and history, price, accept and continue. */
@Composable
fun BuyBackOfferComposable(screenModel: BuyBackOfferScreenModel, notificationHostState: NotificationHostState) {
    val state by screenModel.state.collectAsState()
    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(MR.strings.we_got_offer_your_device), fontSize = 24.sp, fontFamily = Roboto.bold)
            Text("${stringResource(MR.strings.model)}: ${state.basicInfo.modelName.orEmpty()}")
            Text("${stringResource(MR.strings.color)}: ${state.basicInfo.enclosureColor.orEmpty()}")
            // IMEI, IMEI status, carrier lock and IMEI history are shown only for devices with
            // telephony.
            if (state.hasTelephony) {
                Text("${stringResource(MR.strings.imei)}: ${state.basicInfo.imei.orEmpty()}")
                Text("${stringResource(MR.strings.diagnostic_testing_info_imei_status)}: ${state.imeiStatus?.name.orEmpty()}")
                Text("${stringResource(MR.strings.carrier_lock_status)}: ${state.carrierLockStatusFromApi}")
                state.imeiHistory.forEach { Text("${it.date}  ${it.imei}  ${it.status}") }
            }
            // The currency prefix comes from the store's country. With no country the prefix is
            // empty and only the formatted cost shows.
            Text(
                "${stringResource(MR.strings.offer_for_this_device)}: ${state.store.country?.currencyPrefix.orEmpty()}${state.cost.format2Decimals()}",
                fontSize = 20.sp,
                fontFamily = Roboto.bold,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Accept stays enabled until the offer is accepted, and Continue is enabled only
                // after that, so the two are never enabled together.
                ThemeButton(onClick = { screenModel.onAcceptOffer() }, text = stringResource(MR.strings.accept_offer), enabled = !state.acceptedOffer)
                ThemeButton(onClick = { screenModel.onContinue() }, text = stringResource(MR.strings.trade_ins_continue), enabled = state.acceptedOffer, width = 200.dp)
            }
        }
        // The notification host is aligned to the Box's top-end corner over the column, so
        // messages overlay the content rather than push it.
        NotificationUI(notificationHostState, Modifier.align(Alignment.TopEnd).padding(16.dp))
    }
}
