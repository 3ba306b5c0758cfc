/*
 * Encodes text as a QR matrix and paints it pixel by pixel into an image that Compose can draw.
 */
package com.ralrovio.checkin.base.uiControls

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage

/** A black on white QR code of [text], [size] pixels wide, or null if [text] can't be encoded. */
fun generateQRCode(text: String, size: Int = 200): ImageBitmap? {
    val matrix = try {
        // Both failure types return null rather than throwing into the caller's composable.
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    } catch (e: WriterException) {
        return null
    } catch (e: IllegalArgumentException) {
        return null
    }
    // The image takes the matrix's own dimensions, which can differ from size.
    val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until matrix.width) {
        for (y in 0 until matrix.height) {
            // A set module is painted black and every other pixel white.
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
    }
    return image.toComposeImageBitmap()
}
