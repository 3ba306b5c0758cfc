package com.ralrovio.tradeins.imei

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrovio.checkin.base.compose.svgResource
import com.ralrovio.checkin.base.util.Roboto

// Error message block of the buy-back IMEI screen: a red cross icon beside the error text, laid out in a row.
@Composable
private fun errorMessageBuyBack(msgError: String) {
    Column(modifier = Modifier.width(726.dp).height(40.dp)) {
        // Filling the fixed box centres the icon-and-text pair both ways.
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Column {
                // The tint uses the same red as the text so the icon always matches it; the empty
                // description leaves the icon unannounced by screen readers.
                Image(painter = svgResource("icons/circle-cross-red.svg"), contentDescription = "", modifier = Modifier.size(20.dp), contentScale = ContentScale.Fit, colorFilter = ColorFilter.tint(Color(0xFFC32323)))
            }
            Column(modifier = Modifier.padding(start = 10.dp)) {
                // Only one line fits the fixed 40dp height, so longer messages are cut with an
                // ellipsis at the 726dp width instead of wrapping.
                Text(msgError, color = Color(0xFFC32323), fontSize = 16.sp, fontWeight = FontWeight.W400, fontFamily = Roboto.regular, lineHeight = 22.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}
