/*
 * Lays out a stateless credit-request form. Every value shown arrives from the caller as a ready
 * string, and the only events are text changes, close and send. The caller owns the typed amount
 * and computes the total and the validity; it must pass the new amount back through
 * diagnosticCredits for the field to change. Send is never disabled here, and validCredits only
 * changes the warning's colour.
 */
package com.ralrovio.checkin.diagnostic.table

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.uiControls.CustomTextField
import com.ralrovio.checkin.base.uiControls.ThemeButton
import dev.icerock.moko.resources.compose.stringResource

/**
 * The request for more diagnostic credits (AdCoins): the amount typed goes to [onCreditsChange], the total shows
 * in [currency], the warning turns red while the amount is not valid; Send calls [sliderCallback].
 */
@Composable
fun diagnosticCreditRequester(
    diagnosticCredits: String,
    creditValue: String,
    totalCreditsValue: String,
    validCredits: Boolean,
    actualDiagnosticCredits: Int,
    currency: String,
    onDismiss: () -> Unit,
    topMessage: String,
    warningMessage: String,
    sliderCallback: () -> Unit,
    conversionExplanationMessage: AnnotatedString,
    onCreditsChange: (String) -> Unit,
) {
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // actualDiagnosticCredits is an Int printed as it is, unlike the string values below,
        // which the caller formats.
        Text("$actualDiagnosticCredits AdCoins", fontSize = 24.sp, fontWeight = FontWeight.W700, color = Color(0xFF434343))
        Text(topMessage, fontSize = 16.sp, color = Color(0xFF434343))
        Surface(shape = RoundedCornerShape(8.dp), border = BorderStroke(1.dp, Color(0xFFE0E0E0))) {
            // The field is controlled: it shows diagnosticCredits and reports each edit to
            // onCreditsChange without storing it.
            Row(Modifier.padding(horizontal = 12.dp)) { CustomTextField(diagnosticCredits, onCreditsChange, 10f) }
        }
        // currency and creditValue are joined as given, so the formatting and rounding of the rate
        // are the caller's.
        Text("1 AdCoin = $currency $creditValue", fontSize = 14.sp, color = Color(0xFF777777))
        Text(conversionExplanationMessage, fontSize = 14.sp, color = Color(0xFF777777))
        // The total is shown exactly as the caller computed it; nothing here recalculates it from
        // the typed amount.
        Text(totalCreditsValue, fontSize = 20.sp, fontWeight = FontWeight.W700, color = Color(0xFF434343))
        // The warning text always shows; only its colour depends on validCredits.
        Text(warningMessage, fontSize = 14.sp, color = if (validCredits) Color(0xFF777777) else Color(0xFFC32323))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Close is outlined and calls onDismiss. Send calls sliderCallback whatever
            // validCredits holds.
            ThemeButton(onClick = onDismiss, text = stringResource(MR.strings.trade_in_close), filled = false)
            ThemeButton(onClick = sliderCallback, text = stringResource(MR.strings.send))
        }
    }
}
