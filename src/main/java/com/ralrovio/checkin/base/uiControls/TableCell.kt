/*
 * Lays out one table cell as a fixed-width box holding a single Text. Long text is cut with an
 * ellipsis, and the box places the text by the given alignment.
 */
package com.ralrovio.checkin.base.uiControls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrovio.checkin.model.TableAlign

/** One cell of a table row: text in a column of a fixed width (width and widthDp are the same). */
@Composable
fun TableCell(
    text: String,
    fontSize: TextUnit = 14.sp,
    width: Dp = 120.dp,
    widthDp: Dp = width,
    color: Color = Color(0xFF434343),
    fontFamily: FontFamily? = null,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
    align: TableAlign? = TableAlign.LEFT,
    textAlign: TextAlign? = null,
) = Box(Modifier.width(widthDp), contentAlignment = if (align == TableAlign.CENTER) Alignment.Center else Alignment.CenterStart) {
    // The box takes only widthDp, so widthDp wins when both are passed; passing only width still
    // works because widthDp defaults to it. Only TableAlign.CENTER centres the text, and any other
    // value, null included, puts it at the start, vertically centred. textAlign only aligns lines
    // inside the Text itself. maxLines defaults to Int.MAX_VALUE, so the ellipsis appears only
    // when a caller limits the lines.
    Text(
        text,
        color = color,
        fontSize = fontSize,
        fontFamily = fontFamily,
        fontWeight = fontWeight,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        textAlign = textAlign,
    )
}
