package com.ralrovio.tradeins.summary

import androidx.compose.ui.graphics.toComposeImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.server.model.device.FileStatus
import com.ralrovio.checkin.server.model.device.LocalDeviceCheckInFile
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.downloader.FileDownloader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image

class SummaryScreenModel : StateScreenModel<SummaryScreenModel.State>(State()) {

    private val eventsMutableFlow = MutableSharedFlow<Events>()
    private val cameraJobs = mutableListOf<Job>()
    private val socketPath = getSocketPath(CHECK_IN_SERVER_PATH)

    suspend fun onSwitchCamera(cameraSelected: Int) {
        // Earlier switch and preview jobs are cancelled first so that two previews never run at
        // once; the new jobs are tracked so the next switch can cancel them.
        stopCameraJobs()
        mutableState.update { it.copy(defaultCamera = cameraSelected, isSwitchingCamera = true) }
        cameraJobs.add(screenModelScope.launchDefault {
            launch(Dispatchers.Main) {
                switchCameraOnMain(defaultCamera = state.value.defaultCamera)
            }
        })
        // The camera switch runs asynchronously on Main, so this pause gives it a second before
        // the preview is restarted on the new camera.
        delay(1000)
        cameraJobs.add(screenModelScope.launchDefault {
            //After switching the camera we start the camera again to have a new preview
            startCameraPreview(socketPath)
        })
    }

    fun onRemoveLocalFile(file: LocalDeviceCheckInFile) {
        val snapPhotoFiles: List<LocalDeviceCheckInFile> = state.value.snappedPhotos.filter { it != file }
        //Filters file and re-add the current list to re-render after file deletion
        mutableState.update { it.copy(snappedPhotos = snapPhotoFiles) }
    }

    /**
     * Photo capture is closed right away, while the upload runs in the background.
     */
    fun uploadSnapPhotos() = onClosePhotoCapture().also {
        screenModelScope.launchDefault {
            //At most 6 photos in total: only as many snapped photos are taken as there is room left
            val initialPhotoSize: Int = when (state.value.tradeInPhotos.size) {
                0 -> 6
                1 -> 5
                2 -> 4
                3 -> 3
                4 -> 2
                5 -> 1
                else -> 0
            }
            // ERROR files are left out of both counts, so the warning counts only valid photos
            // over the limit. With 4 trade-in photos and 5 valid snapped ones, 2 are taken and the
            // warning says "3 photos".
            val snapPhotos = state.value.snappedPhotos.filter { it.status != FileStatus.ERROR }.take(initialPhotoSize)
            val totalSnapPhotos = state.value.snappedPhotos.filter { it.status != FileStatus.ERROR }.size
            val invalidSnappedPhotos = totalSnapPhotos - snapPhotos.size
            if (invalidSnappedPhotos > 0) {
                val files = if (invalidSnappedPhotos > 1) "$invalidSnappedPhotos photos" else "1 photo"
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        "$files couldn't be uploaded. The maximum amount is 6 photos per comment.",
                        NotificationType.WARNING
                    )
                )
            }
            snapPhotos.forEach { snapPhoto ->
                val fileContent = FileDownloader.getFileContent(snapPhoto.filePath)
                val fileSize = FileDownloader.getFileSize(snapPhoto.filePath)
                // Unreadable files are skipped, and they are discarded along with the others when
                // snappedPhotos is cleared.
                fileContent?.let {
                    //Filters duplicate photos
                    val existingContent = state.value.tradeInPhotos.any { photo -> photo.fileData.content.contentEquals(it) }
                    if (existingContent.not()) {
                        mutableState.update {
                            it.copy(
                                tradeInPhotos = state.value.tradeInPhotos + TradeInFileData(
                                    fileData = FileData(
                                        fileName = snapPhoto.fileName,
                                        filePath = snapPhoto.filePath,
                                        content = fileContent,
                                        size = fileSize,
                                        type = ".png"
                                    ),
                                    imageBitmap = Image.makeFromEncoded(fileContent).toComposeImageBitmap()
                                )
                            )
                        }
                    }
                }
            }
            //Remove photos from snappedPhotos as they're uploaded in tradeInPhotos
            mutableState.update { it.copy(snappedPhotos = emptyList()) }
        }
    }

    fun onCopyId() {
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(
                Events.Notification(
                    MR.strings.copy_successful.localized(),
                    MR.strings.id_copied.localized(),
                    NotificationType.SUCCESS
                )
            )
        }
    }
}
