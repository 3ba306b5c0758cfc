package com.ralrovio.tradeins.summary

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.localization.MR
import com.ralrovio.camera.Camera
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

class SummaryScreenModel(
    private val tradeInsRepository: TradeInsRepository,
) : StateScreenModel<SummaryScreenModel.State>(initialState = State()) {

    /**
     * This has no replay, so events emitted while nothing collects are lost.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    private val cameraJobs = mutableListOf<Job>()

    fun onCancelTradeIn(cancellationDetails: String) {
        launchDefault(screenModelScope) {
            // A null result means the cancellation failed. In that case no activity-feed entry is
            // written and only the error notification is emitted.
            if (tradeInsRepository.cancelTradeIn(buybackId = state.value.buyback.id, cancellationDetails = cancellationDetails) != null) {
                when (state.value.featureType) {
                    CheckinFeatureTypes.BUYBACK_MANAGER -> {
                        tradeInsRepository.createBuyBackActivityFeed(
                            id = state.value.buyback.id,
                            item = BuyBackActivityFeedItem.ManagerCancelled,
                            userId = state.value.user.id,
                            storeId = state.value.buyback.storeId
                        )
                    }
                    else -> {
                        tradeInsRepository.createBuyBackActivityFeed(
                            id = state.value.buyback.id,
                            item = BuyBackActivityFeedItem.Cancelled,
                            userId = state.value.user.id,
                            storeId = state.value.buyback.storeId
                        )
                    }
                }

                mutableState.update { it.copy(selectedTabIndex = 0) }
                getActivityFeedData(state.value.buyback.id)

                // Reloads by buybackUuid rather than id. If this fails, the same error is shown
                // even though the cancellation already succeeded.
                tradeInsRepository.getBuyBack(state.value.buybackUuid)?.let { buybackResult ->
                    mutableState.update { it.copy(buyback = buybackResult) }
                } ?: eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), MR.strings.failed_update_status.localized(), NotificationType.ERROR))
            } else {
                eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), MR.strings.failed_update_status.localized(), NotificationType.ERROR))
            }
            // The dialog closes in every outcome, and only after all the requests finish.
            mutableState.update { it.copy(showCancelDialog = false) }
        }
    }

    private suspend fun startCameraPreview(output: String) {
        Camera.startPreview(output).collect { image ->
            if (image != null) {
                mutableState.update { it.copy(cameraImageFront = image, cameraError = false) }
            } else {
                // Null frames are flagged as a camera error only while the camera is open, so
                // nulls arriving after closing are ignored.
                if (state.value.cameraOpened) {
                    mutableState.update { it.copy(cameraError = true) }
                }
            }
            // This is set on the first emission even when it is null, so "started" does not imply
            // an image exists.
            mutableState.update { it.copy(cameraStarted = true) }
        }
    }

    private fun stopCameraJobs() {
        mutableState.update {
            it.copy(
                cameraOpened = false,
                cameraFrozen = false,
                cameraStarted = false
            )
        }

        Camera.closeCamera()

        cameraJobs.forEach { job -> job.cancel() }
    }
}
