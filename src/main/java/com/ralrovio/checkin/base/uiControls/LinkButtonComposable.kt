/*
 * Draws clickable underlined text in the caller's style.
 */
package com.ralrovio.checkin.base.uiControls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

/** Underlined text that acts as a button. */
@Composable
fun LinkButtonComposable(
    onClick: () -> Unit,
    value: String,
    textStyle: TextStyle = TextStyle(),
    backgroundColor: Color = Color.Transparent,
) {
    // Underline is added to a copy of the caller's style, so the other style attributes are kept.
    Text(
        text = value,
        style = textStyle.copy(textDecoration = TextDecoration.Underline),
        modifier = Modifier.background(backgroundColor).clickable(onClick = onClick).padding(12.dp),
    )
}
