package com.ralrovio.tradeins.summary

import androidx.compose.ui.graphics.ImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.ralrovio.camera.Camera
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.server.model.device.FileStatus
import com.ralrovio.checkin.server.model.device.LocalDeviceCheckInFile
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.downloader.FileDownloader
import com.ralrovio.iosdevicetester.CameraDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SummaryScreenModel(
    initialState: State,
    internal val socketPath: String
) : StateScreenModel<SummaryScreenModel.State>(initialState) {

    internal var camerasInfo: List<CameraDevice>? = null
    private val cameraJobs: MutableList<Job> = mutableListOf()

    suspend fun onOpenPhotoCapture() {
        mutableState.update {
            it.copy(
                selectedCameraIndex = 0,
            )
        }

        state.value.availableCameras = emptyList()
        mutableState.update {
            it.copy(
                showPhotoCapture = true,
                snappedPhotos = emptyList()
            )
        }

        camerasInfo = Camera.listCameras()?.sortedBy { it.name }
        val cameras = mutableListOf<String>()
        camerasInfo?.forEach { camera ->
            cameras += camera.name
        }
        mutableState.update {
            it.copy(
                availableCameras = cameras.toList().sortedBy { name -> name },
                isCameraLoading = true
            )
        }

        // If listCameras returns null or no cameras, no job is launched and isCameraLoading stays
        // true.
        if (state.value.availableCameras.isNotEmpty()) {
            cameraJobs += launchDefault(screenModelScope) {
                launch(Dispatchers.Main) { // will run on Main
                    photoCaptureOnMain(this@SummaryScreenModel)
                }
            }
            // The preview starts about one second after the capture job is launched. Both jobs go
            // into cameraJobs so that closing photo capture can stop them.
            delay(1000)
            cameraJobs += launchDefault(screenModelScope) {
                startCameraPreview(socketPath)
            }
        }
    }

    fun onShowPhotoOptions(value: Boolean) {
        mutableState.update {
            it.copy(
                showPhotoOptions = value
            )
        }
    }

    fun onRemovePhoto(imageBitmap: ImageBitmap) {
        // Every photo whose image equals this bitmap is removed, not only the first.
        val updatedPhotos = state.value.tradeInPhotos.filter { it.image != imageBitmap }
        mutableState.update {
            it.copy(
                tradeInPhotos = updatedPhotos
            )
        }
    }

    /**
     * This job is not added to cameraJobs, so closing photo capture does not cancel the upload.
     */
    fun onUploadFiles(files: List<FileData>) {
        launchDefault(screenModelScope) {
            uploadFiles(files, this@SummaryScreenModel)
        }
    }

    fun onSnapPhoto() {
        val dirPath = "${Resources.temp}/assets/checkin-files"
        // The index is the current photo count, giving photo-0.png, photo-1.png and so on. Opening
        // capture again clears snappedPhotos, so numbering restarts at 0 and reuses the same
        // paths.
        val photoIndex = state.value.snappedPhotos.size
        val fileName = "$dirPath/photo-$photoIndex.png"

        Camera.savePhoto(fileName)

        val fileSize = FileDownloader.getFileSize(fileName)
        // A size of 10.0 or less, in the units getFileSize returns, marks the photo UPLOADED;
        // anything larger marks it ERROR.
        val status = if (fileSize <= 10.0) {
            FileStatus.UPLOADED
        } else {
            FileStatus.ERROR
        }

        val localFile = LocalDeviceCheckInFile(
            fileName,
            status = status,
            path = fileName,
        )

        // Update the list by adding new photo
        val updatedPhotos = buildList {
            addAll(state.value.snappedPhotos)
            add(localFile)
        }
        mutableState.update {
            it.copy(
                snappedPhotos = updatedPhotos,
                isPhotoSnapped = true
            )
        }
    }

    fun onClosePhotoCapture() {
        mutableState.update {
            it.copy(showPhotoCapture = false)
        }

        stopCameraJobs()
    }
}
