/*
 * Wraps the Material button at a fixed size with one colour scheme. The fill, text and border
 * colours are all derived from isBlue and filled, so callers pick a style rather than passing
 * colours.
 */
package com.ralrovio.checkin.base.uiControls

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The program's button: blue and filled, or outlined; grey when disabled. */
@Composable
fun ThemeButton(
    onClick: () -> Unit = {},
    text: String,
    enabled: Boolean = true,
    isBlue: Boolean = true,
    filled: Boolean = true,
    width: Dp = 160.dp,
    height: Dp = 44.dp,
    shape: Dp = 8.dp,
    radius: Dp = shape,
) {
    // main is the accent colour. It fills the background of a filled button, and it becomes the
    // text and 1 dp border colour of an outlined one.
    val main = if (isBlue) Color(0xFF1565C0) else Color(0xFF424242)
    // radius defaults to shape, so either parameter sets the corner radius. The disabled colours
    // ignore isBlue and filled, but an outlined button keeps its border in main even when
    // disabled.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.size(width, height),
        shape = RoundedCornerShape(radius),
        border = if (filled) null else BorderStroke(1.dp, main),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = if (filled) main else Color.White,
            contentColor = if (filled) Color.White else main,
            disabledBackgroundColor = Color(0xFFBDBDBD),
            disabledContentColor = Color(0xFF424242),
        ),
    ) { Text(text) }
}
