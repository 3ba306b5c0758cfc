package com.ralrovio.tradeins.summary

import com.ralrovio.camera.Camera
import kotlinx.coroutines.flow.update

internal suspend fun SummaryScreenModel.openPhotoCaptureCamera() {
    mutableState.update { it.copy(cameraOpened = true) }
    // Without camerasInfo or an entry for currentCamera, nothing opens and cameraOpened stays
    // true.
    camerasInfo?.let {
        it[state.value.currentCamera]?.let { cameraInfo ->
            Camera.openCamera(cameraInfo.id, cameraInfo.name, socketPath)
        }
    }
}
