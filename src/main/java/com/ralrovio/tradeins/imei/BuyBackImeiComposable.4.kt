package com.ralrovio.tradeins.imei

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.client.model.device.IMEIStatus
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.compose.svgResource
import com.ralrovio.checkin.base.uiControls.ThemeButton
import com.ralrovio.checkin.base.util.Roboto
import dev.icerock.moko.resources.compose.stringResource

// Lays out the status image, the headline, the notes and the buttons for the current IMEI status.
@Composable
private fun buyBackImeiContent(
    state: State<BuyBackImeiScreenModel.State>,
    model: BuyBackImeiScreenModel,
) {
    // The content sits in a fixed 737 x 737 dp square. The inner column centres everything
    // vertically and horizontally, so a taller image or headline pushes the other rows toward the
    // edges instead of scrolling.
    Row(
        Modifier
            .width(737.dp)
            .height(737.dp)
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row {
                // Each of the five `when` blocks on `imeiStatus` covers null and every IMEIStatus
                // value, so a new status needs a branch in all of them. A CLEAN status whose
                // pricing failed is drawn exactly like GRAYLISTED and BLACKLISTED.
                when (state.value.imeiStatus) {
                    // With no status, the screen shows only this image, the form headline, the
                    // offer panel and no note or button.
                    null -> {
                        Image(
                            painter = svgResource("images/complete-see-offer.png"),
                            contentDescription = null,
                            modifier = Modifier.height(201.dp),
                            alignment = Alignment.Center,
                            contentScale = ContentScale.FillHeight
                        )
                    }

                    IMEIStatus.CLEAN -> {
                        // CLEAN splits on `getPricingFailed`. When pricing failed, this branch and
                        // the matching ones below show the recycle image, the "not purchasing"
                        // headline, the thank-you note and a Got it button, the same as a listed
                        // device.
                        if (state.value.getPricingFailed) {
                            Image(
                                painter = svgResource("images/recycle-device.png"),
                                contentDescription = "",
                                modifier = Modifier.height(206.dp),
                                alignment = Alignment.Center,
                                contentScale = ContentScale.FillHeight,
                            )
                        } else {
                            Image(
                                painter = svgResource("images/offer-device.png"),
                                contentDescription = null,
                                modifier = Modifier.height(190.dp),
                                alignment = Alignment.Center,
                                contentScale = ContentScale.FillHeight
                            )
                        }
                    }


                    IMEIStatus.GRAYLISTED -> {
                        Image(
                            painter = svgResource("images/recycle-device.png"),
                            contentDescription = "",
                            modifier = Modifier.height(206.dp),
                            alignment = Alignment.Center,
                            contentScale = ContentScale.FillHeight,
                        )
                    }

                    IMEIStatus.BLACKLISTED -> {
                        Image(
                            painter = svgResource("images/recycle-device.png"),
                            contentDescription = "",
                            modifier = Modifier.height(206.dp),
                            alignment = Alignment.Center,
                            contentScale = ContentScale.FillHeight
                        )
                    }
                }
            }
            Row(
                Modifier
                    .padding(start = 60.dp, top = 20.dp, end = 60.dp)
            ) {
                // The headline is capped at two 36 sp lines and is ellipsized beyond that, so
                // longer translations are cut off rather than wrapping further.
                Text(
                    when (state.value.imeiStatus) {
                        null -> {

                            stringResource(MR.strings.complete_this_form_offer)
                        }


                        IMEIStatus.CLEAN ->
                            if (state.value.getPricingFailed) {
                                stringResource(MR.strings.we_are_currently_not_purchasing_this_device)
                            } else {
                                stringResource(MR.strings.we_got_offer_your_device)

                            }


                        IMEIStatus.GRAYLISTED -> {
                            stringResource(MR.strings.we_are_currently_not_purchasing_this_device)

                        }

                        IMEIStatus.BLACKLISTED -> {
                            stringResource(MR.strings.we_are_currently_not_purchasing_this_device)
                        }
                    },
                    color = Color(0xFF434343),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    fontSize = 36.sp,
                    fontFamily = Roboto.regular,
                    fontWeight = FontWeight.W700,
                    lineHeight = 42.sp,
                    modifier = Modifier
                )
            }
            Row(
                Modifier
                    .padding(top = 10.dp)
            ) {
                when (state.value.imeiStatus) {
                    // Nothing is drawn for a null status, but this row's 10 dp top padding is
                    // still applied.
                    null -> {}
                    IMEIStatus.CLEAN -> {

                        // The tick icon and thank-you text are separate columns so the text keeps
                        // a 10 dp gap from the icon.
                        if (state.value.getPricingFailed) {
                            Column {
                                Image(
                                    painter = svgResource("icons/tick-green.svg"),
                                    contentDescription = "",
                                    modifier = Modifier.height(23.dp),
                                    alignment = Alignment.Center,
                                    contentScale = ContentScale.FillWidth
                                )
                            }
                            Column(
                                Modifier
                                    .padding(start = 10.dp)
                            ) {
                                Text(
                                    stringResource(MR.strings.thank_you_for_reporting_this),
                                    color = Color(0xFF434343),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    fontSize = 20.sp,
                                    fontFamily = Roboto.regular,
                                    fontWeight = FontWeight.W400,
                                    lineHeight = 24.sp,
                                    modifier = Modifier
                                )
                            }
                        } else {
                            Text(
                                stringResource(MR.strings.we_found_best_price_offered) + ":",
                                color = Color(0xFF434343),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                fontSize = 20.sp,
                                fontFamily = Roboto.regular,
                                fontWeight = FontWeight.W400,
                                lineHeight = 24.sp,
                                modifier = Modifier
                            )

                        }
                    }

                    IMEIStatus.GRAYLISTED -> {
                        Column {
                            Image(
                                painter = svgResource("icons/tick-green.svg"),
                                contentDescription = "",
                                modifier = Modifier.height(23.dp),
                                alignment = Alignment.Center,
                                contentScale = ContentScale.FillWidth
                            )
                        }
                        Column(
                            Modifier
                                .padding(start = 10.dp)
                        ) {
                            Text(
                                stringResource(MR.strings.thank_you_for_reporting_this),
                                color = Color(0xFF434343),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                fontSize = 20.sp,
                                fontFamily = Roboto.regular,
                                fontWeight = FontWeight.W400,
                                lineHeight = 24.sp,
                                modifier = Modifier
                            )
                        }

                    }

                    IMEIStatus.BLACKLISTED -> {
                        Column {
                            Image(
                                painter = svgResource("icons/tick-green.svg"),
                                contentDescription = "",
                                modifier = Modifier.height(23.dp),
                                alignment = Alignment.Center,
                                contentScale = ContentScale.FillWidth
                            )
                        }
                        Column(
                            Modifier
                                .padding(start = 10.dp)

                        ) {
                            Text(
                                stringResource(MR.strings.thank_you_for_reporting_this),
                                color = Color(0xFF434343),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                fontSize = 20.sp,
                                fontFamily = Roboto.regular,
                                fontWeight = FontWeight.W400,
                                lineHeight = 24.sp,
                                modifier = Modifier
                            )
                        }

                    }
                }
            }
            // The rounded offer panel appears only for null or CLEAN, and only while
            // `getPricingFailed` is false. A null status with a failed pricing flag therefore
            // shows no panel.
            when (state.value.imeiStatus
            ) {
                null, IMEIStatus.CLEAN -> {
                    if (!state.value.getPricingFailed) {
                        Row(
                            Modifier
                                .padding(top = 20.dp)
                        ) {
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = Color(0xFFF7F8FC),
                                contentColor = Color(0xFFF7F8FC),

                            ) {
                                buyBackImeiSurfaceContent(state)
                            }

                        }
                    }
                }

                IMEIStatus.BLACKLISTED -> {}
                IMEIStatus.GRAYLISTED -> {}
            }
            Row(
                Modifier
                    .padding(top = 32.dp)
            ) {
                when (state.value.imeiStatus
                ) {
                    // A null status shows no button in this row; the row's 32 dp top padding is
                    // still applied.
                    null -> {}
                    IMEIStatus.CLEAN -> {
                        if (state.value.getPricingFailed) {
                            // Got it is always enabled, since there are no inputs to check on this
                            // path.
                            ThemeButton(
                                onClick = { model.onGotIt() },
                                text = stringResource(MR.strings.got_it),
                                enabled = true,
                                width = 200.dp,
                                height = 60.dp,
                                radius = 24.dp
                            )
                        } else {
                            // Continue stays disabled until both `deviceBroken` and
                            // `devicePowerOn` are non-null and the offer is above zero. A missing
                            // offer counts as 0f, so an offer of null or 0f keeps the button
                            // disabled, while 0.01f with both answers set enables it.
                            ThemeButton(
                                onClick = { model.onContinue() },
                                text = stringResource(MR.strings.trade_ins_continue),
                                enabled =
                                state.value.deviceBroken != null &&
                                        state.value.devicePowerOn != null &&
                                        (state.value.offer ?: (0f)) > 0,
                                width = 200.dp,
                                height = 60.dp,
                                radius = 24.dp
                            )
                        }

                    }

                    IMEIStatus.GRAYLISTED -> {
                        ThemeButton(
                            onClick = { model.onGotIt() },
                            stringResource(MR.strings.got_it),
                            enabled = true,
                            width = 200.dp,
                            height = 60.dp,
                            radius = 24.dp
                        )
                    }

                    IMEIStatus.BLACKLISTED -> {
                        ThemeButton(
                            onClick = { model.onGotIt() },
                            stringResource(MR.strings.got_it),
                            enabled = true,
                            width = 200.dp,
                            height = 60.dp,
                            radius = 24.dp
                        )
                    }
                }
            }
        }
    }
}
