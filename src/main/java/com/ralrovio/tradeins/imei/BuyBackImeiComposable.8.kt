package com.ralrovio.tradeins.imei

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.ralrovio.checkin.base.uiControls.CustomTextField
import com.ralrovio.checkin.base.uiControls.LoadingComposableUI
import com.ralrovio.checkin.base.uiControls.ThemeButton
import com.ralrovio.checkin.base.util.Roboto
import dev.icerock.moko.resources.compose.stringResource

// Lays out the IMEI entry field, the loading indicator, and the
// verify or check buttons of the buy-back IMEI content.
@Composable
private fun buyBackImeiContentLayout(
    loading: Boolean,
    imei: String?,
    enabled: Boolean,
    onChangeImei: ((String) -> Unit)?,
    imeiIsFocused: MutableState<Boolean>,
    imeiVerified: Boolean,
    imeiStatus: IMEIStatus,
    onRunImei: (() -> Unit)?
) {




    // Fixed 726 by 62dp box; the inner row's 10dp padding leaves 42dp of height for the field and
    // buttons.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start ,
        modifier = Modifier.width(726.dp).height(62.dp)) {


        Row(
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxSize().padding(10.dp)) {

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.width(376.dp).padding(start = 16.dp)
            ) {

                // A null imei shows as empty. The enabled flag only makes this field read-only;
                // the check button ignores it. With a null onChangeImei, edits are dropped and the
                // shown text stays as passed in.
                CustomTextField(
                    text = imei ?: "",
                    onChanged = { onChangeImei?.invoke(it) },
                    heightDp = 7.0f,
                    readOnly = !enabled,
                    hintText = stringResource(MR.strings.write_imei_number_here),
                    onFocusChanged = {
                        imeiIsFocused.value = it.isFocused
                    },
                )}

            // While loading, the spinner takes the place of the buttons, so no new check can be
            // started until loading ends.
            if (loading) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.width(70.dp)
                ) {
                    LoadingComposableUI()
                }
            } else {

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Three outcomes: not yet verified shows the active check button, verified and
                    // CLEAN shows the found mark, and any other verified status shows a disabled
                    // button with no click handler.
                    if (imeiVerified) {
                        if (imeiStatus == IMEIStatus.CLEAN) {
                            Row(verticalAlignment = Alignment.CenterVertically , horizontalArrangement = Arrangement.Start) {

                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // With a fixed 24dp height, FillHeight scales the icon to that
                                    // height and sets its width to keep the aspect ratio.
                                    Image(
                                        painter = svgResource("icons/circle-check.svg"),
                                        contentDescription = "",
                                        modifier = Modifier.height(24.dp),
                                        contentScale = ContentScale.FillHeight,
                                    )}


                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                    modifier = Modifier.padding(start = 8.dp)
                                ) {
                                    // Upper-cases the first character only if it is lowercase, so
                                    // "abc" becomes "Abc" while "Abc" is left unchanged.
                                    Text(
                                        text = stringResource(MR.strings.checkins_device_manual_model_found).replaceFirstChar { a ->
                                            if (a.isLowerCase()) a.titlecase() else a.toString()
                                        },
                                        color = Color(0xFF777777),
                                        fontFamily = Roboto.regular,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight(500),
                                        lineHeight = 20.sp, overflow = TextOverflow.Ellipsis,

                                        )
                                }
                            }}
                        else {
                            // IMEI not clean: the check button stays disabled


                            ThemeButton(
                                text = stringResource(MR.strings.check_imei),
                                enabled = false,
                                shape = 10.dp,
                                width = 140.dp,
                                height = 40.dp,
                            )
                        }
                    } else {
                        // Enabled only once the text is non-null and at least 15 characters long,
                        // so a null or shorter IMEI keeps it disabled; with a null onRunImei the
                        // click does nothing.
                        ThemeButton(
                            text = stringResource(MR.strings.check_imei),
                            enabled = imei != null && imei.length >= 15,
                            onClick = { onRunImei?.invoke() },shape = 10.dp,
                            width = 140.dp,
                            height = 40.dp,
                        )
                    }
                }
            }
        }
    }}
