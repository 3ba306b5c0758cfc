/*
 * Holds ready-made composable lambdas as vals of a singleton object, so callers get the same
 * lambda instance each time they pass one into a slot. Three status values hand fixed arguments to
 * StatusInfo. Three SIM rows share one three-column layout. Two trade-in rows place a label and a
 * reason at opposite ends. Four ColumnScope blocks stack an image over centred text inside a
 * caller's Column. Nothing here holds state, but every non-empty block reads localized text with
 * stringResource, so it must be invoked from inside composition.
 */
package com.ralrovio.tradeins.test

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.localization.MR
import com.adcentral.localization.two.AR
import com.ralrovio.checkin.base.compose.svgResource
import com.ralrovio.checkin.base.util.Roboto
import dev.icerock.moko.resources.compose.stringResource

/**
 * Composable content blocks used by the "test this device" screens.
 */
internal object TestThisDeviceComposableSingletons {

    /**
     * Emits no UI, so it can fill a composable slot that must be given content but should show
     * nothing.
     */
    val emptyContent1: @Composable () -> Unit = {}

    /**
     * Uses the same icon, colour and 5.sp value as needsAttentionStatus, but uppercases its text
     * and passes false and null for the last two arguments where the others pass true and an empty
     * lambda. Kotlin's uppercase() applies locale-invariant rules, so the casing does not depend
     * on the device locale.
     */
    val financedStatus: @Composable () -> Unit = {
        StatusInfo(
            StatusIcon.WARNING,
            stringResource(MR.strings.financed).uppercase(),
            Color(0xFFFF6655),
            false,
            5.sp,
            false,
            null
        )
    }

    /**
     * Differs from allGoodStatus only in icon, string and colour; the other four arguments match.
     */
    val needsAttentionStatus: @Composable () -> Unit = {
        StatusInfo(
            StatusIcon.WARNING,
            stringResource(MR.strings.needs_attention),
            Color(0xFFFF6655),
            false,
            5.sp,
            true,
            {}
        )
    }

    /**
     * Shares every argument but the icon, string and colour with needsAttentionStatus, so changing
     * a shared argument means editing all three status blocks.
     */
    val allGoodStatus: @Composable () -> Unit = {
        StatusInfo(
            StatusIcon.CHECKMARK,
            stringResource(MR.strings.all_good),
            Color(0xFF30981F),
            false,
            5.sp,
            true,
            {}
        )
    }

    /**
     * The row has three columns: image, title and hint. The title column has a fixed 126.dp width,
     * so the hint starts at the same offset in every SIM row whenever the images render at the
     * same width.
     */
    val simOneRow: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(start = 16.dp, top = 11.dp, end = 16.dp, bottom = 11.dp)
        ) {
            Column {
                // FillHeight scales the image to the 48.dp height, and its width then follows the
                // image's aspect ratio.
                Image(
                    painter = svgResource("images/insert-sim-1.png"),
                    contentDescription = null,
                    contentScale = ContentScale.FillHeight,
                    modifier = Modifier.height(48.dp)
                )
            }
            Column(modifier = Modifier.padding(start = 10.dp).width(126.dp)) {
                // The SIM number is appended outside the string resource, so it always ends up
                // after the translated text, e.g. a translation of "Insert SIM" followed by " 1".
                Text(
                    text = stringResource(MR.strings.insert_sim) + " 1",
                    style = TextStyle(
                        color = Color(0xFF434343),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = Roboto.regular
                    )
                )
            }
            // No width is set on this column, so the hint takes the remaining row width; the 20.dp
            // start padding separates it from the fixed-width title.
            Column(modifier = Modifier.padding(start = 20.dp)) {
                Text(
                    text = stringResource(MR.strings.once_inserted_check_for_signal_sim_1),
                    style = TextStyle(
                        color = Color(0xFF626FF5),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = Roboto.regular,
                        letterSpacing = -0.1.sp,
                        textAlign = TextAlign.Left
                    )
                )
            }
        }
    }

    /**
     * Same as simOneRow except for the image path, the appended number and the hint string. A
     * layout change to one SIM row must be copied to the other two to keep them aligned.
     */
    val simTwoRow: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(start = 16.dp, top = 11.dp, end = 16.dp, bottom = 11.dp)
        ) {
            Column {
                Image(
                    painter = svgResource("images/insert-sim-2.png"),
                    contentDescription = null,
                    contentScale = ContentScale.FillHeight,
                    modifier = Modifier.height(48.dp)
                )
            }
            Column(modifier = Modifier.padding(start = 10.dp).width(126.dp)) {
                Text(
                    text = stringResource(MR.strings.insert_sim) + " 2",
                    style = TextStyle(
                        color = Color(0xFF434343),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = Roboto.regular
                    )
                )
            }
            Column(modifier = Modifier.padding(start = 20.dp)) {
                Text(
                    text = stringResource(MR.strings.once_inserted_check_for_signal_sim_2),
                    style = TextStyle(
                        color = Color(0xFF626FF5),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = Roboto.regular,
                        letterSpacing = -0.1.sp,
                        textAlign = TextAlign.Left
                    )
                )
            }
        }
    }

    /**
     * Keeps the SIM-row layout, but the title and hint come from separate resources instead of a
     * numbered "insert" prompt, so nothing is appended here.
     */
    val simThreeRow: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(start = 16.dp, top = 11.dp, end = 16.dp, bottom = 11.dp)
        ) {
            Column {
                Image(
                    painter = svgResource("images/insert-sim-3.png"),
                    contentDescription = null,
                    contentScale = ContentScale.FillHeight,
                    modifier = Modifier.height(48.dp)
                )
            }
            Column(modifier = Modifier.padding(start = 10.dp).width(126.dp)) {
                Text(
                    text = stringResource(MR.strings.what_your_result),
                    style = TextStyle(
                        color = Color(0xFF434343),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = Roboto.regular
                    )
                )
            }
            Column(modifier = Modifier.padding(start = 20.dp)) {
                Text(
                    text = stringResource(MR.strings.if_both_sim_cards_have_signal),
                    style = TextStyle(
                        color = Color(0xFF626FF5),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = Roboto.regular,
                        letterSpacing = -0.1.sp,
                        textAlign = TextAlign.Left
                    )
                )
            }
        }
    }

    /**
     * Like emptyContent1, this and the following six vals emit nothing. Each is a separate lambda
     * instance.
     */
    val emptyContent2: @Composable () -> Unit = {}

    val emptyContent3: @Composable () -> Unit = {}

    val emptyContent4: @Composable () -> Unit = {}

    val emptyContent5: @Composable () -> Unit = {}

    val emptyContent6: @Composable () -> Unit = {}

    val emptyContent7: @Composable () -> Unit = {}

    val emptyContent8: @Composable () -> Unit = {}

    /**
     * The modifier order matters. width(310.dp) is applied before padding(25.dp), so the padding
     * sits inside the 310.dp and leaves 310 − 2×25 = 260.dp for the two texts. SpaceBetween pushes
     * the label to the left edge and the reason to the right.
     */
    val unableToTradeInRow: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.width(310.dp).padding(25.dp)
        ) {
            // Both texts are limited to one line with an ellipsis, so a long translation is
            // truncated instead of wrapping and growing the row.
            Text(
                text = stringResource(AR.strings.unable_to_tradein).uppercase(),
                color = Color(0xFF434343),
                fontSize = 12.sp,
                fontWeight = FontWeight.W600,
                fontFamily = Roboto.regular,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The reason is drawn with a heavier weight (W700, Roboto.bold) and a different colour
            // than the label. This is the only text that differs from blacklistedRow.
            Text(
                text = stringResource(AR.strings.chimaera_locked),
                color = Color(0xFFCB0101),
                fontSize = 12.sp,
                fontWeight = FontWeight.W700,
                fontFamily = Roboto.bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }

    /**
     * Identical to unableToTradeInRow except that the right-hand reason reads the blacklisted
     * string.
     */
    val blacklistedRow: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.width(310.dp).padding(25.dp)
        ) {
            Text(
                text = stringResource(AR.strings.unable_to_tradein).uppercase(),
                color = Color(0xFF434343),
                fontSize = 12.sp,
                fontWeight = FontWeight.W600,
                fontFamily = Roboto.regular,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = stringResource(AR.strings.blacklisted),
                color = Color(0xFFCB0101),
                fontSize = 12.sp,
                fontWeight = FontWeight.W700,
                fontFamily = Roboto.bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }

    /**
     * The ColumnScope receiver means this block can only be invoked inside a Column. It sets no
     * spacing or alignment itself, so the caller's Column decides how the image and text are
     * arranged. FontWeight(500) is the same weight as FontWeight.W500 used by the other blocks.
     */
    val cancelTradeInContent: @Composable ColumnScope.() -> Unit = {
        Image(
            painter = svgResource("images/tradein_cancel.svg"),
            contentDescription = null,
            modifier = Modifier.height(100.dp)
        )
        Text(
            text = stringResource(MR.strings.cancel_tradein_sure),
            color = Color(0xFF434343),
            fontSize = 19.sp,
            fontWeight = FontWeight(500),
            fontFamily = Roboto.regular,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp
        )
    }

    /**
     * The layout is image, then headline, then a secondary line. The secondary line is smaller
     * (15.sp, W400), and each text's lineHeight is 2.sp above its font size, e.g. 19.sp text on a
     * 21.sp line.
     */
    val mismatchContent: @Composable ColumnScope.() -> Unit = {
        Image(
            painter = svgResource("images/tradein_mismatch.svg"),
            contentDescription = null,
            modifier = Modifier.height(100.dp)
        )
        Text(
            text = stringResource(MR.strings.not_device_wanted),
            color = Color(0xFF434343),
            fontSize = 19.sp,
            fontWeight = FontWeight.W500,
            fontFamily = Roboto.regular,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp
        )
        Text(
            text = stringResource(MR.strings.want_try_again),
            color = Color(0xFF777777),
            fontSize = 15.sp,
            fontWeight = FontWeight.W400,
            fontFamily = Roboto.regular,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )
    }

    /**
     * Follows the mismatchContent layout, but the image is 87.dp tall instead of 100.dp, so a
     * Column holding this block is shorter than one holding the other dialogs.
     */
    val unpluggedContent: @Composable ColumnScope.() -> Unit = {
        Image(
            painter = svgResource("images/tradein_unplugged.svg"),
            contentDescription = null,
            modifier = Modifier.height(87.dp)
        )
        Text(
            text = stringResource(MR.strings.device_was_unplugged),
            color = Color(0xFF434343),
            fontSize = 19.sp,
            fontWeight = FontWeight.W500,
            fontFamily = Roboto.regular,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp
        )
        Text(
            text = stringResource(MR.strings.plug_tradein_device),
            color = Color(0xFF777777),
            fontSize = 15.sp,
            fontWeight = FontWeight.W400,
            fontFamily = Roboto.regular,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )
    }

    /**
     * Same layout as mismatchContent, except that both texts come from AR.strings rather than
     * MR.strings and the image is 101.dp tall.
     */
    val imeiIssueContent: @Composable ColumnScope.() -> Unit = {
        Image(
            painter = svgResource("images/imei_checker_issue.svg"),
            contentDescription = null,
            modifier = Modifier.height(101.dp)
        )
        Text(
            text = stringResource(AR.strings.imei_verification_interrupted),
            color = Color(0xFF434343),
            fontSize = 19.sp,
            fontWeight = FontWeight.W500,
            fontFamily = Roboto.regular,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp
        )
        Text(
            text = stringResource(AR.strings.imei_verification_unavailable),
            color = Color(0xFF777777),
            fontSize = 15.sp,
            fontWeight = FontWeight.W400,
            fontFamily = Roboto.regular,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )
    }
}
