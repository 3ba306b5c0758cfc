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

// Device power option: a selectable "device does not turn on" choice (radio image and label)
// next to a power-off icon. Tapping the choice reports false to onChangeDevicePowerOn.
@Composable
private fun DevicePowerOptionRow(
    width: Dp,
    devicePowerOn: Boolean?,
    onChangeDevicePowerOn: ((Boolean?) -> Unit)?,
) {
    // Fixed 58dp height; the inner Row's fillMaxSize fills exactly this box.
    Column(
        modifier =
            Modifier
                .width(width = width)
                .height(58.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween keeps the radio and label at the start and pushes the power icon to the far
        // end.
        Row(
            modifier =
                Modifier
                    .fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Padding comes before clickable, so the 16dp around the radio image lies
                    // outside the tap area.
                    Column(
                        modifier =
                            Modifier
                                .padding(16.dp)
                                .clickable {
                                    // Always reports false, so nothing in this row moves the
                                    // answer back to true or null. When the callback is null, the
                                    // tap does nothing.
                                    onChangeDevicePowerOn?.invoke(false)
                                },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Image(
                            painter =
                                if (devicePowerOn == false) {
                                    svgResource("icons/radio_group_selected.svg")
                                } else {
                                    svgResource("icons/radio_group_unselected.svg")
                                },
                            contentDescription = "",
                            contentScale = ContentScale.FillHeight,
                        )
                    }
                    Column {
                        // maxLines = 1 cuts off longer translations rather than growing the
                        // fixed-height row.
                        Text(
                            text = stringResource(MR.strings.no_device_does_not_turn_on),
                            color = Color(0xFF434343),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.W500,
                            fontFamily = Roboto.regular,
                            maxLines = 1,
                        )
                    }
                }
            }
            Column(
                modifier =
                    Modifier
                        .padding(end = 18.dp),
            ) {
                Image(
                    modifier = Modifier.size(20.dp),
                    painter = svgResource("icons/power-off.svg"),
                    contentDescription = "",
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}
