/*
 * Renders one trade-in quote as a horizontal table row. The row holds customer name, formatted
 * phone, device model and formatted creation time in fixed-width cells, then a rounded status
 * badge. The widths (170, 140, 170, 200 and 150dp, plus four 10dp gaps and 20dp side padding) add
 * up to 910dp. Rows line up as columns only while each cell keeps its width.
 */
package com.ralrovio.tradeins.quotes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.adcentral.client.model.tradein.TradeinQuoteStatuses
import com.adcentral.client.model.tradeins.TradeinQuote
import com.ralrovio.checkin.base.formatLong
import com.ralrovio.checkin.base.uiControls.TableCell
import com.ralrovio.checkin.base.util.formatPhoneNumber
import com.ralrovio.checkin.model.TableAlign

@Composable
fun BuyBackQuoteRow(quote: TradeinQuote) {
    Row(
        modifier = Modifier.padding(start = 20.dp, top = 15.dp, end = 20.dp, bottom = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The name is limited to one line, so a long name cannot make this row taller than the
        // others.
        TableCell(
            quote.customer?.name.toString(),
            fontSize = 17.sp,
            width = 170.dp,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(10.dp))
        TableCell(
            quote.customer?.phoneNumber?.formatPhoneNumber().toString(),
            fontSize = 17.sp,
            width = 140.dp,
            align = TableAlign.CENTER,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.width(10.dp))
        TableCell(
            quote.deviceModel?.name.toString(),
            fontSize = 17.sp,
            width = 170.dp,
            align = TableAlign.CENTER,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.width(10.dp))
        // Unlike the other fields, creationTime is not null-checked and goes straight to
        // formatLong.
        TableCell(
            quote.creationTime.formatLong(),
            fontSize = 17.sp,
            width = 200.dp,
            align = TableAlign.CENTER,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.width(10.dp))
        val status = quote.status
        // This when is an expression with no else branch, so it must list every status. A new
        // status value needs its own tint here, or the code will not compile.
        val backgroundColor = when (status) {
            TradeinQuoteStatuses.INITIAL -> Color(0xFFECFAFF)
            TradeinQuoteStatuses.RETARGET -> Color(0xFFFFF6E3)
            TradeinQuoteStatuses.CONVERTED -> Color(0xFFEDF8F4)
        }
        // The badge width is fixed at 150dp whatever its content needs.
        Surface(
            modifier = Modifier.width(150.dp),
            shape = RoundedCornerShape(8.dp),
            color = backgroundColor
        ) {
            BuyBackQuoteSurfaceContent(quote)
        }
    }
}
