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

private val fontSize15 = 15.sp

private val fontWeight400 = FontWeight.W400

// Device information item: a width-limited column with a radio image that marks the
// device as broken, plus the cracked and warning texts beside it.
@Composable
private fun buyBackImeiDeviceInfoItem(
    width: Dp,
    onChangeDeviceBroken: ((Boolean) -> Unit)?,
    deviceBroken: Boolean?,
) {
    // The height is fixed at 78dp and the inner row fills it, so both text lines are capped at one
    // line to stay inside it.
    Column(modifier = Modifier.width(width).height(78.dp)) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column() {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tapping always reports true, so a selected item cannot be cleared from here;
                    // a null callback makes the tap do nothing. Padding comes before clickable, so
                    // only the area inside the padding takes taps.
                    Column(
                        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp)
                            .clickable { onChangeDeviceBroken?.invoke(true) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Only an explicit true shows the selected image; both false and null show
                        // unselected.
                        val checkboxIcon = if(deviceBroken == true) {
                            svgResource("icons/radio_group_selected.svg")
                        } else {
                            svgResource("icons/radio_group_unselected.svg")
                        }
                        Image(
                            painter = checkboxIcon,
                            contentDescription = "",
                            contentScale = ContentScale.FillHeight
                        )
                    }
                    // Top and bottom padding match the radio column so the label lines up with the
                    // image.
                    Column(modifier = Modifier.padding(top = 16.dp, bottom = 4.dp)) {
                        Text(
                            text = stringResource(MR.strings.cracked), color = Color(0xFF434343),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.W500,
                            fontFamily = Roboto.regular,
                            maxLines = 1
                        )
                    }
                }
                // Indents the warning past the radio image so it sits under the label.
                Row(
                    modifier = Modifier.padding(start = 45.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Ellipsis keeps a long localized warning on one line within the fixed height.
                    Text(
                        text = stringResource(MR.strings.has_one_more_cracks_may_not_functional), color = Color(0xFF777777),
                        fontSize = fontSize15,
                        fontWeight = fontWeight400,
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
