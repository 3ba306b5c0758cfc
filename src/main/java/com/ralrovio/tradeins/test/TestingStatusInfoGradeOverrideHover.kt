/*
 * Flashes the grade-override control into its hover colors and icon, restores them, then calls the
 * optional callback.
 */
package com.ralrovio.tradeins.test

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay

suspend fun animateGradeOverrideHover(
    color: MutableState<Color>,
    tColor: MutableState<Color>,
    icon: MutableState<String>,
    onGradeOverride: (() -> Unit)?
){
    color.value = Color(0xFF6D6900)
    tColor.value = Color.White
    icon.value = "icons/grading-override-hover.svg"

    // If cancelled during this delay, the hover look stays and the callback never runs.
    delay(250)

    color.value = Color.White
    tColor.value = Color(0xFF6D6900)
    icon.value = "icons/grading-override.svg"

    onGradeOverride?.invoke()
}
