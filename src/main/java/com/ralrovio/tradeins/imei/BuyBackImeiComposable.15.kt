package com.ralrovio.tradeins.imei

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.util.Roboto
import dev.icerock.moko.resources.compose.stringResource

// Grading row of the device info block: a "Grading:" label followed by the
// device condition, colored by whether it powers on and whether it is broken.
@Composable
private fun BuyBackImeiGradingInfo(
    width: Dp,
    devicePowerOn: Boolean?,
    deviceBroken: Boolean?
) {

        // Fixed 78dp height; the row centers both texts vertically within it.
        Column(
            Modifier
                .width(width)
                .height(78.dp)
        ) {
            Row(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterVertically) {
                Column {
                    Text(
                        text = stringResource(MR.strings.grading) + ":",
                        color = Color(0xFF434343),
                        fontSize = 24.sp,
                        fontFamily = Roboto.regular,
                        fontWeight = FontWeight.W700,
                        lineHeight = 29.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Column(Modifier.padding(start = 10.dp)) {
                    Text(
                        text = when {
                            // Broken is consulted only when the device powers on; a device that
                            // does not power on reads "not working" whatever deviceBroken holds.
                            devicePowerOn == true ->  if (deviceBroken == true) stringResource(MR.strings.cracked) else  stringResource(MR.strings.working)
                            // A null devicePowerOn leaves the value empty while the "Grading:"
                            // label still shows.
                            devicePowerOn == false -> stringResource(MR.strings.not_working)
                            else -> ""
                        },
                        color = when {
                            // The powered-off check comes first, so a device that is both off and
                            // broken shows red, matching its "not working" text; moving the broken
                            // check above it would turn it amber.
                            devicePowerOn == false -> Color(0xFFFF2727)
                            // Reached only when devicePowerOn is true or null, so amber pairs with
                            // the "cracked" text.
                            deviceBroken == true -> Color(0xFFFFAA05)
                            devicePowerOn == true -> Color(0xFF18A900)
                            else -> Color(0xFF434343)
                        },
                        fontSize = 24.sp,
                        fontFamily = Roboto.regular,
                        fontWeight = FontWeight.W700,
                        lineHeight = 29.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }

        }
}
