// Stands in for the program's camera library (it streams a camera's frames to a socket and saves
// photos). One virtual camera: each frame, and each photo, is a plain image of one colour, the
// colour moving on a little with each frame as a live picture would.
package com.ralrovio.camera

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.ralrovio.iosdevicetester.CameraDevice
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object Camera {
    private val virtualCamera = CameraDevice("virtual-0", "Virtual Camera")
    private var openedCamera: CameraDevice? = null
    private var openedOutput: String? = null
    private var frames = 0

    fun listCameras(): List<CameraDevice>? = listOf(virtualCamera)

    fun openCamera(id: String, name: String, socketPath: String) {
        if (id != virtualCamera.id) throw IllegalArgumentException("No camera $name")
        openedCamera = virtualCamera
        openedOutput = socketPath
    }

    /** Frames of the camera opened on this output, several a second; null while none is open there. */
    fun startPreview(output: String): Flow<ImageBitmap?> = flow {
        while (true) {
            emit(if (openedCamera != null && openedOutput == output) frame().toComposeImageBitmap() else null)
            delay(200)
        }
    }

    fun closeCamera() {
        openedCamera = null
        openedOutput = null
    }

    /** Saves the current frame as a PNG file; nothing is saved while no camera is open. */
    fun savePhoto(path: String) {
        if (openedCamera == null) return
        val file = File(path)
        file.parentFile?.mkdirs()
        ImageIO.write(frame(), "png", file)
    }

    private fun frame(): BufferedImage {
        val image = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.getHSBColor((frames++ % 60) / 60f, 0.45f, 0.75f)
        graphics.fillRect(0, 0, image.width, image.height)
        graphics.dispose()
        return image
    }
}
