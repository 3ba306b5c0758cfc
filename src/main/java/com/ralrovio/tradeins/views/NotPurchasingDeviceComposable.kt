/*
 * Renders a screen saying the device is not being bought, with a tall image on the left and, on
 * the right, a headline, a report line and a button. A remembered local boolean picks what the
 * middle row shows: a sentence with an embedded link, or a green-tick thank-you line. Tapping the
 * link sets that flag, and no code here clears it. The button passes control to the receiver model
 * through onContinue, whatever the flag holds. The flag is never handed to the model.
 */
package com.ralrovio.tradeins.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.adcentral.localization.MR
import com.ralrovio.checkin.base.compose.svgResource
import com.ralrovio.checkin.base.uiControls.LinkButtonComposable
import com.ralrovio.checkin.base.uiControls.ThemeButton
import com.ralrovio.checkin.base.util.Roboto

import dev.icerock.moko.resources.compose.stringResource

/**
 * Declared as an extension on NotPurchasingDeviceScreenModel, so the onContinue call further down
 * resolves against the model instance the caller supplies.
 */
@Composable
fun NotPurchasingDeviceScreenModel.NotPurchasingDeviceComposable(){
    // remember keeps this flag across recompositions. Without it, every recomposition would reset
    // it to false, and the thank-you row would vanish right after the tap. The value lasts only
    // while this composable stays in composition.
    val reported = remember { mutableStateOf(false) }
    // Fills the available space and centres the fixed-width row both vertically and horizontally.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ){
        // The row is a fixed 1200.dp wide, whatever the screen width, so narrower windows clip or
        // squeeze its content. Inside it, the image column and the text column sit side by side
        // from the start edge.
        Row (
            modifier = Modifier.width(1200.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column (
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ){
                // The height is fixed at 442.dp. FillHeight scales the picture to that height and
                // lets its width follow the aspect ratio, so this width sets how much room the
                // text column gets.
                Image(
                    painter = svgResource("images/recycle-device.png"),
                    contentDescription = "",
                    contentScale = ContentScale.FillHeight,
                    modifier = Modifier.height(442.dp)
                )
            }
            // The 100.dp start padding is the gap between the image and the text. The other sides
            // use 40.dp.
            Column (
                modifier = Modifier
                    .padding(
                        start = 100.dp,
                        top = 40.dp,
                        end = 40.dp,
                        bottom = 40.dp
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ){
                Row (
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The headline allows two lines, and longer translations end in an ellipsis
                    // instead of pushing the rows below further down.
                    Text(
                        text = stringResource(MR.strings.we_are_currently_not_purchasing_this_device),
                        color = Color(0xFF434343),
                        fontSize = 36.sp,
                        fontFamily = Roboto.regular,
                        fontWeight = FontWeight.W700,
                        lineHeight = 42.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Reading reported.value here subscribes this scope to the state. When the link's
                // onClick sets it to true, Compose recomposes and swaps this branch for the other
                // one.
                if(reported.value) {
                    // The same 30.dp top padding as the unreported row keeps the gap under the
                    // headline constant when the branches swap.
                    Row(
                        modifier = Modifier.padding(top = 30.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The tick is limited to 23.dp tall, and FillWidth scales it to fit
                            // beside the single line of text.
                            Image(
                                painter = svgResource("icons/tick-green.svg"),
                                contentDescription = "",
                                contentScale = ContentScale.FillWidth,
                                modifier = Modifier.height(23.dp)
                            )
                        }
                        Column (
                            modifier = Modifier
                                .padding(
                                    start = 10.dp
                                ),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ){
                            // One line only, so a long translation is cut with an ellipsis instead
                            // of wrapping.
                            Text(
                                text = stringResource(MR.strings.thank_you_for_reporting_this),
                                color = Color(0xFF434343),
                                fontSize = 20.sp,
                                fontFamily = Roboto.regular,
                                fontWeight = FontWeight.W400,
                                lineHeight = 24.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }else{
                    // The sentence is built from three string resources in a fixed order: lead
                    // text, link, trailing text. Any translation must read naturally in that
                    // order.
                    Row (
                        modifier = Modifier.padding(top = 30.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The fixed 47.dp band with centered content, repeated after the link, keeps the
                        // text on both sides of the link at the same height.
                        Column (
                            modifier = Modifier
                                .height(47.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.Start
                        ){
                            Text(
                                text = stringResource(MR.strings.if_you_believe_this_message_is_an_error),
                                color = Color(0xFF434343),
                                fontSize = 20.sp,
                                fontFamily = Roboto.regular,
                                fontWeight = FontWeight.W400,
                                lineHeight = 24.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // This column has no fixed height and is top-aligned, so the link button's
                        // own height sets the row height that the 47.dp side columns centre
                        // against.
                        Column (
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ){
                            // onClick only flips the local flag to true. It reports nothing to the
                            // model, and a second tap leaves the state unchanged because this
                            // branch is gone once the flag is true.
                            LinkButtonComposable(
                                onClick = {
                                    reported.value = true
                                },
                                value = stringResource(MR.strings.k_here),
                                textStyle = TextStyle(
                                    color = Color(0xFF434343),
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.W400,
                                    lineHeight = 24.sp
                                ),
                                backgroundColor = Color.White,
                            )
                        }
                        Column (
                            modifier = Modifier
                                .height(47.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.Start
                        ){
                            // This is the trailing part of the sentence after the link, held to
                            // one line like the lead text so the three parts stay on one baseline
                            // band.
                            Text(
                                text = stringResource(MR.strings.to_report),
                                color = Color(0xFF434343),
                                fontSize = 20.sp,
                                fontFamily = Roboto.regular,
                                fontWeight = FontWeight.W400,
                                lineHeight = 24.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                // fillMaxWidth spans the text column's width inside its padding, so Center places
                // the button in the middle of the text area, not the whole screen.
                Row (
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 30.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ){
                    // This runs on both branches, so the user can continue without reporting. The
                    // model's onContinue decides what happens next.
                    ThemeButton(
                        onClick = {
                            onContinue()
                        },
                        text = stringResource(MR.strings.got_it),
                        isBlue = true,
                        height = 65.dp,
                        width = 200.dp
                    )
                }
            }
        }
    }
}
