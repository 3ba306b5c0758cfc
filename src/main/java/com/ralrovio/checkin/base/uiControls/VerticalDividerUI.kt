/*
 * Draws a vertical rule as a box one dp wide, filled with a colour. The caller must pass the
 * height, since nothing here stretches it to fit the parent.
 */
package com.ralrovio.checkin.base.uiControls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A thin grey vertical line. */
@Composable
fun VerticalDividerUI(height: Dp, color: Color = Color(0xFFD9D9D9)) {
    Box(Modifier.width(1.dp).height(height).background(color))
}
