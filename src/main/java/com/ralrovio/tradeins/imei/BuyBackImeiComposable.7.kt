package com.ralrovio.tradeins.imei

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.compose.svgResource
import com.ralrovio.checkin.base.uiControls.ThemeButton
import com.ralrovio.checkin.base.util.Roboto
import dev.icerock.moko.resources.compose.stringResource

/**
 * As an extension on BuyBackImeiScreenModel, the unqualified onCancel call below can reach the
 * model without it being passed in.
 */
@Composable
fun BuyBackImeiScreenModel.BuyBackImeiComposable() {
    // Error content: image, message and a button that cancels the trade-in
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The image is decorative, so accessibility services skip it and the message text below
        // carries the error for screen readers.
        Image(
            painter = svgResource("images/tradein_error.svg"),
            contentDescription = null,
            modifier = Modifier.height(87.dp)
        )
        // The message sits between two equal 15dp gaps.
        Spacer(modifier = Modifier.height(15.dp))
        Text(
            text = stringResource(MR.strings.trade_in_error),
            style = TextStyle(
                color = Color(0xFF434343),
                fontSize = 19.sp,
                fontFamily = Roboto.regular,
                fontWeight = FontWeight.W500,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp
            )
        )
        Spacer(modifier = Modifier.height(15.dp))
        // The button is always enabled, so the user can always leave this error state by
        // cancelling.
        ThemeButton(
            width = 171.dp,
            text = stringResource(MR.strings.trade_in_close),
            height = 44.dp,
            enabled = true,
            filled = true,
            onClick = { onCancel() },
        )
    }
}
