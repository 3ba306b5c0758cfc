/*
 * Draws an indeterminate circular progress indicator fixed at 36 dp; it takes no parameters, so
 * every caller gets the same spinner.
 */
package com.ralrovio.checkin.base.uiControls

import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The spinner shown while something loads. */
@Composable
fun LoadingComposableUI() {
    CircularProgressIndicator(Modifier.size(36.dp))
}
