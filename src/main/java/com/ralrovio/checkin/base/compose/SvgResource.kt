package com.ralrovio.checkin.base.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource

/** A painter for an image (SVG or bitmap) on the class path, such as "images/x.svg". */
@Suppress("DEPRECATION")
@Composable
fun svgResource(path: String): Painter = painterResource(path)
