package com.ralrovio.checkin.base.util

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/** The program's font families, read from resources/fonts. */
object Roboto {
    val regular = FontFamily(Font("fonts/Roboto-Regular.ttf", FontWeight.Normal))
    val bold = FontFamily(Font("fonts/Roboto-Bold.ttf", FontWeight.Bold))
    val light = FontFamily(Font("fonts/Roboto-Light.ttf", FontWeight.Light))

    /** The same families under the names that some views use. */
    @get:JvmName("regularFamily") val Regular get() = regular
    @get:JvmName("boldFamily") val Bold get() = bold
    @get:JvmName("lightFamily") val Light get() = light
}
