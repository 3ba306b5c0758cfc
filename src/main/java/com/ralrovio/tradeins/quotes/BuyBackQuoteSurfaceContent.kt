/*
 * Turns a trade-in quote's status into a centred grey label that fills the width of its container.
 */
package com.ralrovio.tradeins.quotes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.client.model.tradeins.TradeinQuote

/**
 * The text of the status chip that BuyBackQuoteRow colours by status.
 */
@Composable
fun BuyBackQuoteSurfaceContent(quote: TradeinQuote) {
    // The label comes from the enum name, lowercased and then given a capital first letter. An
    // entry named ACCEPTED would read "Accepted", and underscores are kept as they are.
    Text(
        text = quote.status.name.lowercase().replaceFirstChar { it.uppercase() },
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        color = Color(0xFF434343),
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
    )
}
