package com.ralrovio.tradeins.imei

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.util.Roboto
import com.ralrovio.checkin.diagnostic.table.diagnosticCreditRequester
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import dev.icerock.moko.resources.compose.stringResource

// Popup contents of the BuyBackImeiComposable screen: the diagnostic credits requester
// and the surface around the screen data.

@Composable
private fun ColumnScope.diagnosticAdCoins(
    model: BuyBackImeiScreenModel,
    state: State<BuyBackImeiScreenModel.State>,
) {

    // The plain conversion text comes first and only the appended amount gets the bold style, so
    // the order of these appends decides what is bold.
    val txt = AnnotatedString.Builder()
    txt.append(stringResource(MR.strings.trade_ins_adcoins_conversion))
    txt.withStyle(SpanStyle(fontWeight = FontWeight.W700, fontFamily = Roboto.bold)) {
        append(state.value.adCoinsToTradeIns)
    }

    diagnosticCreditRequester(
        diagnosticCredits = state.value.diagnosticCredits,
        creditValue = state.value.creditValue.toString(),
        totalCreditsValue = state.value.totalCreditsValue,
        validCredits = state.value.validCredits,
        actualDiagnosticCredits = state.value.actualDiagnosticCredits,
        currency = DiagnosticCreditsCurrency.getCurrencyName(state.value.diagnosticCreditsCurrency),
        onDismiss = model::onDismissDiagnosticCredits,
        topMessage =
            if (state.value.actualDiagnosticCredits > state.value.tradeInCost) {
                // Strict greater-than: credits equal to the trade-in cost count as not enough, so
                // the not-enough texts show. Both message conditions must stay identical, or the
                // top and warning texts disagree.
                stringResource(MR.strings.diagnostic_credit_purchase_amount)
            } else {
                stringResource(MR.strings.trade_ins_not_enough_adcoins)
            },
        warningMessage =
            if (state.value.actualDiagnosticCredits > state.value.tradeInCost) {
                stringResource(MR.strings.diagnostic_credit_purchase_multiples)
            } else {
                stringResource(MR.strings.trade_ins_adcoins_legend)
            },
        sliderCallback = { model.onRequestCredits() },
        conversionExplanationMessage = txt.toAnnotatedString(),
    ) {
        // The trailing lambda hands the value chosen in the requester to the model.
        model.multipleCredit(it)
    }
}

@Composable
private fun ColumnScope.dataView(
    model: BuyBackImeiScreenModel,
) {
    // Padding comes before the fills, so the surface fills only what is left inside the 25 dp side
    // and 10/20 dp top/bottom insets.
    Surface(
        modifier = Modifier
            .padding(top = 10.dp, bottom = 20.dp, start = 25.dp, end = 25.dp)
            .fillMaxHeight()
            .fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFFFFFFFF),
        contentColor = Color(0xFFF4F5F6),
    ) {
        val state = rememberContent(model)
        datosView(model,state)
    }

}
