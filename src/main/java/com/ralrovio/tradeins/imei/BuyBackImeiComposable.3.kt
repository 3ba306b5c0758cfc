package com.ralrovio.tradeins.imei

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.client.model.device.IMEIStatus
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.util.Roboto
import dev.icerock.moko.resources.compose.stringResource

/**
 * Trade-in device form with IMEI details, two yes/no questions and a status card. Every card gets
 * the same width, so changing it resizes them all. Both change callbacks default to null and are
 * passed to the answer cards unchanged.
 */
@Composable
fun BuyBackImeiDeviceInfo(
    imei: String?,

    color: String?,
    memory: String?,
    brand: String?,
    model: String?,
    modelNumber: String?,

    devicePowerOn: Boolean?,

    deviceBroken: Boolean?,
    imeiStatus: IMEIStatus?,
    width: Dp = 726.dp,
    readOnly: Boolean = false,
    onChangeDevicePowerOn: ((Boolean) -> Unit)? = null,
    onChangeDeviceBroken: ((Boolean) -> Unit)? = null,
) {
    Column(
        modifier = Modifier
    ) {

        /**
         * Device Info from IMEI
         */

        Row(
            modifier = Modifier.padding(top = 8.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, Color(0xFFE0E0E0))
            ) {
                deviceInfoContent(width, imei, color, imeiStatus, memory, brand, modelNumber, model)
            }
        }

        /**
         * Is Device Power On?
         */

        Row(
            modifier = Modifier.padding(top = 16.dp),
        ) {
            Text(
                text = stringResource(MR.strings.does_device_turn_on),
                color = Color(0xFF434343),
                fontSize = 16.sp,
                fontWeight = FontWeight.W400,
                fontFamily = Roboto.regular,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // In read-only mode only the chosen answer is shown, so this Yes card appears only when
        // devicePowerOn is true and a null answer hides both cards. When editable, both cards are
        // always shown.
        if(if (readOnly) (devicePowerOn == true) else true) {
            Row(
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, Color(0xFFE0E0E0))
                ) {
                    powerOnYesContent(width,
                        onChangeDevicePowerOn, devicePowerOn)
                }
            }
        }

        // Read-only shows No only for an explicit false; null matches neither check, so it is not
        // shown.
        if(if (readOnly) (devicePowerOn == false) else true) {
            Row(
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, Color(0xFFE0E0E0))
                ) {
                    powerOnNoContent(width,
                        onChangeDevicePowerOn, devicePowerOn)
                }
            }
        }

        /**
         * Is Device Broken?
         */

        Row(
            modifier = Modifier.padding(top = 16.dp),
        ) {
            Text(
                text = stringResource(MR.strings.is_the_device_broken),
                color = Color(0xFF434343),
                fontSize = 16.sp,
                fontWeight = FontWeight.W400,
                fontFamily = Roboto.regular,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // Same rule as the power-on cards, keyed on deviceBroken: read-only shows Yes only for
        // true, and editable shows both Yes and No.
        if(if (readOnly) (deviceBroken == true) else true) {
            Row(
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, Color(0xFFE0E0E0))
                ) {
                    brokenYesContent(width, onChangeDeviceBroken, deviceBroken)
                }
            }
        }

        // Only an explicit false shows this card in read-only mode; a null answer shows neither.
        if(if (readOnly) (deviceBroken == false) else true) {
            Row(
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, Color(0xFFE0E0E0))
                ) {
                    brokenNoContent(width, onChangeDeviceBroken, deviceBroken)
                }
            }
        }

        /**
         * Status
         */

        Row(
            modifier = Modifier.padding(top = 16.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, Color(0xFFE0E0E0))
            ) {
                // The status card always shows, in both modes, and gets both answers even when
                // they are still null.
                statusContent(width, devicePowerOn, deviceBroken)
            }
        }
    }
}
