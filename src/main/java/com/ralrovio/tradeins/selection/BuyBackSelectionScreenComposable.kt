/*
 * Reads the screen model's state flow and turns each button into a model call. The test buttons
 * choose the platform by the handler they call and pass the form factor as a DeviceTypes value,
 * and the send button hands over the typed text. Only the typed message is kept here; everything
 * else comes from model state.
 */
package com.ralrovio.tradeins.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.uiControls.ThemeButton
import com.ralrovio.checkin.base.util.Roboto
import dev.icerock.moko.resources.compose.stringResource

/** Choice of the device to test (iOS or Android, phone or tablet) and a note to support. */
@Composable
fun BuyBackSelectionScreenComposable(model: BuyBackSelectionScreenModel, pop: () -> Unit) {
    // Recomposes on every new state from the model, so the enabled flags and the tablet row follow
    // it.
    val state by model.state.collectAsState()
    // The message is remembered in this composition only, so it is lost if the screen leaves
    // composition.
    val inquiry = remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(MR.strings.select_device_type), fontSize = 24.sp, fontFamily = Roboto.bold)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The test buttons stay disabled until the state holds a trade-in. The smartphone row
            // is always shown.
            ThemeButton(onClick = { model.onIOSTest(DeviceTypes.SMARTPHONE) }, text = "iPhone", enabled = state.tradeIn != null)
            ThemeButton(onClick = { model.onAndroidTest(DeviceTypes.SMARTPHONE) }, text = "Android", enabled = state.tradeIn != null)
        }
        // The tablet row appears only when the state sets showTabletTest.
        if (state.showTabletTest) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                ThemeButton(onClick = { model.onIOSTest(DeviceTypes.TABLET) }, text = "iPad", enabled = state.tradeIn != null)
                ThemeButton(onClick = { model.onAndroidTest(DeviceTypes.TABLET) }, text = "Android tablet", enabled = state.tradeIn != null)
            }
        }
        OutlinedTextField(
            value = inquiry.value,
            onValueChange = { inquiry.value = it },
            label = { Text(stringResource(MR.strings.contact_support)) },
            modifier = Modifier.width(480.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            ThemeButton(onClick = pop, text = stringResource(MR.strings.back), filled = false)
            // The field is cleared right after the call. Sending is allowed only for text that is
            // not blank, so three spaces keep the button disabled.
            ThemeButton(
                onClick = { model.customerContactSupport(inquiry.value); inquiry.value = "" },
                text = stringResource(MR.strings.send),
                enabled = inquiry.value.isNotBlank(),
            )
        }
    }
}
