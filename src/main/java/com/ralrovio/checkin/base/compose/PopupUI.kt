/*
 * Shows a fixed-size, rounded, bordered card in a centred popup. Hiding the popup removes it from
 * composition entirely.
 */
package com.ralrovio.checkin.base.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/** A centred popup of the given size while [visible]; a click outside it calls [onDismiss]. */
@Composable
fun PopupUI(
    visible: Boolean,
    onDismiss: () -> Unit,
    width: Dp,
    height: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Returning before Popup means nothing is composed while hidden, so state remembered inside
    // content starts fresh on each showing.
    if (!visible) return
    // A focusable popup takes keyboard input, and a click outside it reaches onDismissRequest.
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Surface(
            modifier = Modifier.size(width, height),
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, Color(0xFFE0E0E0)),
            elevation = 8.dp,
        ) {
            // Content is centred horizontally inside the fixed size given by width and height.
            Column(horizontalAlignment = Alignment.CenterHorizontally, content = content)
        }
    }
}
