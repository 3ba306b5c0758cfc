/*
 * Shows a credit count as a rounded, bordered pill that can be clicked. It holds no state and only
 * prints the integer it is given followed by the unit word.
 */
package com.ralrovio.checkin.diagnostic.table

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The store's diagnostic credit (AdCoins) balance as a badge; a click calls [onClick]. */
@Composable
fun diagnosticCreditComposable(credits: Int, onClick: () -> Unit) {
    // The click modifier sits on the Surface, so the padding around the text is part of the click
    // area.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(19.dp),
        color = Color(0xFFFFF4D6),
        border = BorderStroke(1.dp, Color(0xFFFFAA05)),
    ) {
        Text(
            text = "$credits AdCoins",
            color = Color(0xFF434343),
            fontSize = 16.sp,
            fontWeight = FontWeight.W600,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
        )
    }
}
