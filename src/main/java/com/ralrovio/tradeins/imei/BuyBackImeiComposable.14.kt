package com.ralrovio.tradeins.imei

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.compose.svgResource
import com.ralrovio.checkin.base.util.Roboto
import dev.icerock.moko.resources.compose.stringResource

// "Not cracked" option of the device-info block: a radio icon with its label,
// and a short description below.
@Composable
private fun BuyBackImeiDeviceInfoItem(
    f: Dp,
    onChangeDeviceBroken: ((Boolean) -> Unit)? = null,
    deviceBroken: Boolean? = null)
{
    // The height is fixed at 78.dp, so both texts are capped to one line. Padding takes 16 + 4 =
    // 20dp, leaving 58dp for the 16sp label line and the 21sp description line.
    Column(
        modifier = Modifier
            .width(f)
            .height(78.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        )
        {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                )
                {
                    // Only the radio icon and its padding take taps; the label and description
                    // beside it don't react. A tap always reports false, and does nothing while
                    // onChangeDeviceBroken is null.
                    Column(
                        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp).clickable {
                            onChangeDeviceBroken?.invoke(false) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Only an explicit false shows the selected radio. Both true and null (no
                        // choice made yet) show it unselected, so this item reads as selected only
                        // after "not cracked" is chosen.
                        val radioDrawable: Painter =
                            when (deviceBroken) {
                                false -> {
                                    svgResource("icons/radio_group_selected.svg") }
                                else -> {
                                    svgResource("icons/radio_group_unselected.svg") }}
                        Image(
                            painter = radioDrawable,
                            contentDescription = "",
                            contentScale = ContentScale.FillHeight,
                        )
                    }
                    Column(
                        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = stringResource(MR.strings.not_cracked),
                            color = Color(0xFF434343),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.W500,
                            fontFamily = Roboto.regular,
                            maxLines = 1
                        )
                    }
                }
                // The 45.dp indent is a fixed value. It does not follow the icon's size or
                // padding, so changing those won't move the description.
                Row(
                    modifier = Modifier.padding(start = 45.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Longer translated descriptions are cut to one line and end with an ellipsis.
                    Text(
                        text = stringResource(MR.strings.few_faint_signs_wear_not_noticeable),
                        color = Color(0xFF777777),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 21.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
