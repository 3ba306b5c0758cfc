/*
 * Sets cameraOpened in the screen state first, then opens the camera that camerasInfo maps to the
 * current camera, passing socketPath.
 */
package com.ralrovio.tradeins.summary

import com.ralrovio.camera.Camera
import kotlinx.coroutines.flow.update

internal suspend fun SummaryScreenModel.openSwitchedCamera() {
    mutableState.update { it.copy(cameraOpened = true) }
    camerasInfo?.let {
        it[state.value.currentCamera]?.let { cameraInfo ->
            Camera.openCamera(cameraInfo.id, cameraInfo.name, socketPath)
        }
    }
}
