/*
 * Draws a 1dp vertical rule that fills the height its parent's constraints allow. Under an
 * unbounded height it has no height to fill.
 */
package com.ralrovio.checkin.diagnostic.testing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A thin grey line as tall as the space it is given. */
@Composable
fun verticalDivider() {
    // The background follows the two size modifiers, so it paints exactly the 1dp strip.
    Box(Modifier.width(1.dp).fillMaxHeight().background(Color(0xFFD9D9D9)))
}
