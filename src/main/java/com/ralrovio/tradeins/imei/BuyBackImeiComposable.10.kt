package com.ralrovio.tradeins.imei

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
 * Module-wide text colour, so every label and value in this file shares one shade.
 */
internal val PredefinedColor = Color(0xFF434343)

// Forwards a change of the "device powers on" answer, if a handler is set.
private fun onDevicePowerOnChanged(onChangeDevicePowerOn: ((Boolean) -> Unit)?, value: Boolean) {
    // With no handler set, the answer is dropped without any error.
    if (onChangeDevicePowerOn != null) {
        onChangeDevicePowerOn(value)
    }
}

// Forwards a change of the "device is broken" answer, if a handler is set.
private fun onDeviceBrokenChanged(onChangeDeviceBroken: ((Boolean) -> Unit)?, value: Boolean) {
    // Same rule as the power-on forwarder: a null handler drops the change.
    onChangeDeviceBroken?.invoke(value)
}

// Device information block: a title followed by columns of value/label pairs.
@Composable
private fun DeviceInfoContent(
    widthDeviceInfo: Dp,
    imei: String?,
    color: String?,
    imeiStatus: IMEIStatus?,
    memory: String?,
    brand: String?,
    modelNumber: String?,
    model: String?
) {
    // The inner columns ask for 160 + 160 + 130 + 200 = 650dp. With 24dp padding on each side,
    // widthDeviceInfo must be at least 698dp, or the later columns get less width than they
    // request.
    Column(
        modifier = Modifier
            .width(widthDeviceInfo)
            .padding(24.dp),
    ) {
        Row {
            // The title is held to one line and ellipsized, so a long translation cannot push the
            // grid down.
            Text(
                text = stringResource(MR.strings.device_info),
                color = PredefinedColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.W600,
                fontFamily = Roboto.regular,
                lineHeight = 27.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // The grid has four columns. Each column stacks two value-over-label pairs, except the
        // last, which has one.
        Row(
            modifier = Modifier
                .padding(top = 12.dp),
        ) {
            Column(
                modifier = Modifier.width(160.dp),
            ) {
                Row{
                    // Kotlin's uppercase() is locale-invariant, so the IMEI reads the same on
                    // every device locale. A null value shows "-". An empty string stays empty.
                    Text(
                        text = (imei?.uppercase()) ?: "-",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    // This label is a fixed literal, so unlike the other labels it stays the same
                    // in every locale.
                    Text(
                        text = "IMEI",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // The 12dp top padding separates the second value/label pair from the first. The
                // pairs themselves have no gap between value and label.
                Row(
                    modifier = Modifier
                        .padding(top = 12.dp),
                ) {
                    Text(
                        text = (color?.uppercase()) ?: "-",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    Text(
                        text = stringResource(MR.strings.color),
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }

            Column(
                modifier = Modifier.width(160.dp),
            ) {
                Row{
                    // Only CLEAN produces a label. GRAYLISTED, BLACKLISTED and a missing status
                    // all render the same "-". Because the when lists every value with no else
                    // branch, adding an IMEIStatus value stops compilation here until it is
                    // mapped.
                    val status = when (imeiStatus) {
                        // The localized word is uppercased so it matches the other uppercased
                        // values in the grid.
                        IMEIStatus.CLEAN -> stringResource(MR.strings.clean).uppercase()
                        IMEIStatus.GRAYLISTED,
                        IMEIStatus.BLACKLISTED,
                        null -> "-"
                    }
                    Text(
                        text = status,
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    Text(
                        text = stringResource(MR.strings.status),
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row(
                    modifier = Modifier
                        .padding(top = 12.dp),
                ) {
                    // Memory is shown exactly as given, with no uppercasing, unlike the other
                    // free-text values. Only null falls back to "-".
                    Text(
                        text = memory ?: "-",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    Text(
                        text = stringResource(MR.strings.total_memory),
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }

            Column(
                modifier = Modifier.width(130.dp),
            ) {
                Row{
                    Text(
                        text = (brand?.uppercase()) ?: "-",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    Text(
                        text = stringResource(MR.strings.brand),
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row(
                    modifier = Modifier
                        .padding(top = 12.dp),
                ) {
                    Text(
                        text = (modelNumber?.uppercase()) ?: "-",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    Text(
                        text = stringResource(MR.strings.model_number),
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }

            // This column is the widest, at 200dp, and holds a single pair. Longer model names are
            // still cut to one ellipsized line.
            Column(
                modifier = Modifier.width(200.dp),
            ) {
                Row{
                    Text(
                        text = (model?.uppercase()) ?: "-",
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row{
                    Text(
                        text = stringResource(MR.strings.model),
                        color = PredefinedColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W400,
                        fontFamily = Roboto.regular,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
