package com.ralrovio.tradeins.imei

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.compose.svgResource
import com.ralrovio.checkin.base.util.Roboto
import dev.icerock.moko.resources.compose.stringResource

// Draws the device power-on row of the buy-back IMEI device info: a tappable
// radio icon, the "device turns on" label and the power-on icon.
@Composable
private fun BuyBackImeiDeviceInfoContent(
    width: Dp,
    onChangeDevicePowerOn: ((Boolean) -> Unit)?,
    devicePowerOn: Boolean?,
    ) {
    // The height is fixed at 58dp. The inner row fills it, and SpaceBetween pushes the power-on
    // icon to the far end.
    Column(
        Modifier
            .width(width)
            .height(58.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column() {
                // Yes, device turns on
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The click lambda is remembered per callback, so recompositions reuse it
                    // until a different callback arrives.
                    Column(
                        modifier = Modifier
                            .padding(16.dp)
                            .clickable(onClick = remember(onChangeDevicePowerOn) {
                                {
                                    // Tapping always reports true, so this row can only select
                                    // power-on and never clears it. With a null callback the area
                                    // stays clickable but the tap does nothing.
                                    onChangeDevicePowerOn?.let { it(true) }
                                }
                            }),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            contentScale = ContentScale.FillHeight,
                            painter = if (devicePowerOn == true) {
                                svgResource("icons/radio_group_selected.svg")
                            } else {
                                svgResource("icons/radio_group_unselected.svg")
                            }, contentDescription = ""
                        )
                    }
                    Column() {
                        // The label is held to one line, so long translations are cut off instead
                        // of wrapping.
                        Text(
                            text = stringResource(MR.strings.yes_device_turns_on),
                            color = Color(0xFF434343),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.W500,
                            fontFamily = Roboto.regular,
                            maxLines = 1
                        )
                    }
                }
            }
            // The end padding keeps the icon 18dp from the right edge.
            Column(modifier = Modifier.padding(end = 18.dp)) {
                Image(
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(20.dp),
                    painter = svgResource("icons/power-on.svg"),
                    contentDescription = ""
                )
            }
        }
    }
}
