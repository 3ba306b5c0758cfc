/*
 * Builds three font families, each with a single weight, once on first access to the object, and
 * loads each from a classpath resource path.
 */
package com.ralrovio.checkin.base.util

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/** The program's font families, read from resources/fonts. */
object Roboto {
    val regular = FontFamily(Font("fonts/Roboto-Regular.ttf", FontWeight.Normal))
    val bold = FontFamily(Font("fonts/Roboto-Bold.ttf", FontWeight.Bold))
    val light = FontFamily(Font("fonts/Roboto-Light.ttf", FontWeight.Light))
}
