/*
 * Draws one row of the trade-ins manager table for a single BuyBack as a horizontal Compose row.
 * Each value sits in a fixed-width cell, with spacers between cells, so that rows line up with one
 * another. The class holds the record and a State of the screen model's state. Invoking it as a
 * composable reads that state's value for the grading mode and the currency prefix, so Compose
 * redraws the row when that state changes. The cells run in order: code, store, device, IMEI,
 * grade, cost, creation time, a payment-status pill and an extra label.
 */
package com.ralrovio.tradeins.buybacks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.getDescription
import com.ralrovio.checkin.base.format2Decimals
import com.ralrovio.checkin.base.formatLongV2
import com.ralrovio.checkin.base.uiControls.TableCell
import com.ralrovio.checkin.base.util.Roboto
import com.ralrovio.checkin.model.TableAlign

/**
 * row supplies every per-record value; stateDelegate is read only inside invoke, so each
 * composition sees the current organization and store rather than values captured at construction.
 */
internal class TradeInsManagerRowContent(
    val row : BuyBack,
    val stateDelegate : State<TradeInsScreenModel.State>,
){

    /**
     * As an operator, invoke lets a caller render the row by writing the instance followed by (),
     * from inside another composable.
     */
    @Composable
    operator fun invoke(){
        // Padding is asymmetric: 15 dp on the start, top and bottom but none on the end, so the
        // last column runs to the row's edge.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .padding(start = 15.dp, end = 0.dp, top = 15.dp, bottom = 15.dp)
        ) {
            //CODE
            TableCell(
                text = "BB-${row.uuid.uppercase()}",
                fontSize = 14.sp,
                widthDp = 140.dp,
                color = Color(0xFF434343),
                fontFamily = Roboto.regular,
                fontWeight = FontWeight.W400,
                maxLines = 1
            )
            // Most gaps between cells are 20 dp; only the gap before the cost cell is wider.
            Spacer(modifier = Modifier.width(20.dp) )
            TableCell(
                text = row.store?.name.toString(),
                fontSize = 14.sp,
                widthDp = 180.dp,
                fontFamily = Roboto.regular,
                fontWeight = FontWeight.W400,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(20.dp) )
            // The nested Column and Rows stack the device model above the manufacturer in one 200
            // dp column, with the manufacturer in smaller 12 sp text.
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Row( horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier.width(200.dp)) {
                            // ifEmpty swaps only an empty string for "-"; a model made only of
                            // spaces is drawn as it is, and longer text is cut with an ellipsis on
                            // one line.
                            Text(text=row.deviceModel.ifEmpty { "-" },
                                color = Color(0xFF434343),
                                fontSize = 14.sp,
                                fontFamily = Roboto.regular,
                                fontWeight = FontWeight(100),
                                letterSpacing = 0.1.sp,
                                lineHeight = 20.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1)
                        }
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top, modifier = Modifier.width(200.dp)) {
                            Text(text=row.deviceManufacturer.ifEmpty { "-" },
                                color = Color(0xFF434343),
                                fontSize = 12.sp,
                                fontFamily = Roboto.regular,
                                fontWeight = FontWeight(100),
                                letterSpacing = 0.1.sp,
                                lineHeight = 20.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1)
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.width(20.dp) )
            // The IMEI is centred in a 130 dp cell, has no fallback text, and is limited to one
            // line.
            TableCell(
                text = row.imei,
                fontSize = 14.sp,
                widthDp = 130.dp,
                align = TableAlign.CENTER,
                fontFamily = Roboto.regular,
                fontWeight = FontWeight.W500,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(20.dp) )
            // A null grade shows "-"; otherwise the text comes from getDescription with the
            // organization's tradeinGradingMode, so the grading mode in the state decides the
            // wording.
            TableCell(
                text = row.grade?.getDescription(stateDelegate.value.organization.tradeinGradingMode) ?: "-",
                fontSize = 14.sp,
                widthDp = 50.dp,
                align = TableAlign.CENTER,
                fontFamily = Roboto.regular,
                fontWeight = FontWeight.W500,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(30.dp) )
            // The prefix falls back to "$" when the store has no country or the country has no
            // currencyPrefix. For example, a null country gives "$" followed by
            // format2Decimals(row.cost).
            TableCell(
                text = "${stateDelegate.value.store.country?.currencyPrefix ?: "$"}${format2Decimals(row.cost)}",
                fontSize = 14.sp,
                widthDp = 100.dp,
                align = TableAlign.CENTER,
                fontFamily = Roboto.regular,
                fontWeight = FontWeight.W500,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(20.dp) )
            // createdAt is passed straight to formatLongV2, which produces all of the date text in
            // this cell.
            TableCell(
                text = formatLongV2(row.createdAt),
                fontSize = 14.sp,
                widthDp = 160.dp,
                fontFamily = Roboto.regular,
                fontWeight = FontWeight.W500,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(20.dp))

            // The 110 dp inner Row centres the pill inside a 120 dp column, leaving 10 dp free on
            // the end side.
            Column( modifier = Modifier.width(120.dp),
                horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.width(110.dp)
                ) {
                    Surface(
                        shape = RoundedCornerShape(9.dp),
                        color = when (row.paymentStatus) {
                            TradeinPaymentStatus.PAID -> Color(0xFFEDF8F4)
                            TradeinPaymentStatus.UNPAID -> Color(0xFFFFF6E3)
                        }, contentColor = when (row.paymentStatus) {
                            TradeinPaymentStatus.PAID -> Color(0xFFEDF8F4)
                            TradeinPaymentStatus.UNPAID -> Color(0xFFFFF6E3)
                        },
                        elevation = 0.dp
                    ) {
                        // The label content comes from PaymentStatusLabel; this Surface only
                        // supplies the rounded, tinted background for it.
                        PaymentStatusLabel(row = row)
                    }
                }
            }

            Spacer(modifier = Modifier.width(20.dp))

            // The last column is 150 dp wide and centres a fixed light-grey rounded Surface that
            // wraps TradeInsExtraLabel for this row.
            Column( modifier = Modifier.width(150.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                Surface(
                    shape = RoundedCornerShape(9.dp),
                    color = Color(0xFFF7F8FC),
                    contentColor = Color(0xFFF7F8FC),
                    elevation = 0.dp
                ) {
                    TradeInsExtraLabel(row)
                }
            }
        }
    }
}
