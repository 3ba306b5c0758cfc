package com.ralrovio.tradeins.imei

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.client.model.device.IMEIStatus
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.util.Roboto
import dev.icerock.moko.resources.compose.stringResource

@Composable
fun BuyBackImeiContent(
    imei: String?,
    color: String?,
    memory: String?,
    brand: String?,
    model: String?,
    modelNumber: String?,
    devicePowerOn: Boolean?,
    deviceBroken: Boolean?,
    imeiVerified: Boolean,
    enabled: Boolean,
    loading: Boolean,
    msgError: String?,
    imeiStatus: IMEIStatus?,
    onChangeImei: ((String) -> Unit)? = null,
    onChangeDevicePowerOn: ((Boolean) -> Unit)? = null,
    onChangeDeviceBroken: ((Boolean) -> Unit)? = null,
    onRunImei: (() -> Unit)? = null
) {
    // Focus state is hoisted here so the border below can follow focus changes made inside
    // BuyBackImeiFields, which receives this MutableState directly.
    val imeiIsFocused = remember { mutableStateOf(false) }


    Row {
        Column(
            modifier = Modifier.width(width = 726.dp).padding(start = 31.dp)
        ) {

            Row {
                // The label is kept to one line and truncated with an ellipsis.
                Text(
                    text = stringResource(MR.strings.add_imei),
                    color = Color(0xFF434343),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.W400,
                    fontFamily = Roboto.regular,
                    lineHeight = 22.sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
            Row(modifier = Modifier.padding(top = 8.dp)) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(
                        1.dp, if (
                            imeiIsFocused.value
                        ) Color(0xFF626FF5) else Color(0xFFE0E0E0)
                    )
                ) {
                    BuyBackImeiFields(
                        loading = loading,
                        imei = imei,
                        enabled = enabled,
                        onChangeImei = onChangeImei,
                        imeiFocused = imeiIsFocused,
                        imeiVerified = imeiVerified,
                        imeiStatus = imeiStatus,
                        onRunImei = onRunImei
                    )
                }
            }

            // The banner appears for any non-null message, including an empty string.
            msgError?.let {
                Row(modifier = Modifier.padding(top = 8.dp)) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFFF9E9E9),
                        contentColor = Color(0xFFF9E9E9),
                        border = BorderStroke(1.dp, Color(0xFFC32323))
                    ) {
                        MsgErrorText(it)
                    }
                }
            }

            // The Box stacks its children at the top-left, so the overlay drawn after the device
            // info sits on top of it.
            Box(contentAlignment = Alignment.TopStart) {
                Row {
                    // Keyed on the callback, so the same lambda instance is reused across
                    // recompositions until onChangeDevicePowerOn changes.
                    val devicePowerOnChanged =
                        remember(onChangeDevicePowerOn) { { value: Boolean ->
                            DevicePowerOnChanged(onChangeDevicePowerOn, value)
                        }
                        }

                    val deviceBrokenChanged =
                        remember(onChangeDeviceBroken) { { value: Boolean ->
                            DeviceBrokenChanged(onChangeDeviceBroken, value)
                        }
                        }

                    // imeiVerified is always passed as false here, whatever this composable
                    // receives. The overlay below is what reacts to verification.
                    BuyBackImeiDeviceInfo(
                        imei = imei,
                        color = color,
                        memory = memory,
                        brand = brand,
                        model = model,
                        modelNumber = modelNumber,
                        devicePowerOn = devicePowerOn,
                        deviceBroken = deviceBroken,
                        imeiVerified = false,
                        imeiStatus = imeiStatus,
                        onChangeDevicePowerOn = devicePowerOnChanged,
                        onChangeDeviceBroken = deviceBrokenChanged
                    )
                }
                // The overlay is removed only when the IMEI is verified and its status is CLEAN. A
                // null status or any other status keeps the device info covered, even after
                // verification.
                if (imeiVerified && imeiStatus == IMEIStatus.CLEAN) {

                } else {
                    // Semi-transparent overlay that blocks the device info until the IMEI is verified clean
                    Row {
                        // The 726dp width matches the column width so the overlay spans it. The
                        // fixed 900dp height does not follow the height of the device info.
                        Surface(
                            modifier = Modifier.width(width = 726.dp).height(900.dp).alpha(0.5f),
                            color = Color.White,
                            contentColor = Color.White,
                        ) {

                        }
                    }
                }

            }
        }
    }
}
