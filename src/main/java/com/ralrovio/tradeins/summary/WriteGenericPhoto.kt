/*
 * Encodes an image bitmap as PNG into the given file path; a null bitmap writes nothing and
 * creates no file.
 */
package com.ralrovio.tradeins.summary

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import java.nio.file.Paths
import javax.imageio.ImageIO
import kotlin.io.path.outputStream

fun writeGenericPhoto(photoBytes: ImageBitmap?, file: String) {
  photoBytes?.let {
    Paths.get(file).outputStream().use { outStream ->
      ImageIO.write(photoBytes.toAwtImage(), "png", outStream)
    }
  }
}
