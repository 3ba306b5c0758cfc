package com.ralrovio.tradeins.purchase

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.BuybackImageType
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.ErrorStatus
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

class BuyBackPurchaseScreenModel(
    private val tradeInsRepository: TradeInsRepository,
) : StateScreenModel<BuyBackPurchaseScreenModel.State>(State()) {
    /**
     * Uses no replay and no buffer, so with no collector, emit returns at once and the event is
     * lost.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    fun onRemoveImage(type: BuybackImageType) {
        val errors = state.value.imageErrors.toMutableMap()
        // The error for this image type is set to an empty string rather than removed from the
        // map.
        errors[type] = ""
        mutableState.update {
            when (type) {
                BuybackImageType.FRONT -> it.copy(frontPhoto = null, frontPhotoUrl = null, imageErrors = errors)
                BuybackImageType.BACK -> it.copy(backPhoto = null, backPhotoUrl = null, imageErrors = errors)
                BuybackImageType.LEFT -> it.copy(leftPhoto = null, leftPhotoUrl = null, imageErrors = errors)
                BuybackImageType.RIGHT -> it.copy(rightPhoto = null, rightPhotoUrl = null, imageErrors = errors)
                BuybackImageType.BOTTOM -> it.copy(bottomPhoto = null, bottomPhotoUrl = null, imageErrors = errors)
                BuybackImageType.RECEIPT -> it.copy(receiptPhoto = null, receiptPhotoUrl = null, imageErrors = errors)
                // UNKNOWN__ returns the state untouched, so the error reset above is discarded as
                // well.
                BuybackImageType.UNKNOWN__ -> it
            }
        }
    }

    private suspend fun saveAdditionalPhotos() {
        // No feed entry is created when there are no additional photos.
        if (state.value.additionalPhotos.isEmpty()) return
        // The feed entry is created first with empty images and files. Its result is passed as
        // activityId to every upload below.
        val activityFeed = tradeInsRepository.createBuyBackActivityFeedWithoutItem(
            buyBackId = state.value.buyback.id,
            employeeId = state.value.user.id,
            storeId = state.value.buyback.storeId,
            item = BuyBackActivityFeedItem.AdditionalPhotos(
                storeId = state.value.buyback.storeId,
                images = emptyList(),
                files = emptyList(),
            )
        )
        // Without a feed entry, a single error is shown and no photo is uploaded.
        if (activityFeed == null) {
            eventsMutableFlow.emit(
                Events.Notification(
                    title = MR.strings.unexpected_error.localized(),
                    text = MR.strings.failed_to_upload_image.localized(),
                    type = NotificationType.ERROR
                )
            )
            return
        }
        // Uploads run one after another, and each failed photo emits its own notification.
        state.value.additionalPhotos.forEach {
            val response = tradeInsRepository.createAdditionalFileUpload(
                buyBackUuid = state.value.buyback.uuid,
                file = convertFile(it),
                fileStoreId = state.value.buyback.storeId,
                contractId = state.value.contract?.id,
                activityId = activityFeed
            )
            // A failed upload is reported, the remaining photos are still uploaded
            if (response == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        text = MR.strings.failed_to_upload_image.localized(),
                        type = NotificationType.ERROR
                    )
                )
            }
        }
    }

    fun setEmail(email: String) {
        mutableState.update {
            it.copy(email = email)
        }
    }

    fun onEmailError(value: ErrorStatus) {
        mutableState.update {
            it.copy(emailError = value)
        }
    }

    fun onCloseCancelDialog() {
        mutableState.update {
            it.copy(showBottomSheetAdditionalPhotosSelector = null)
        }
    }

    fun onOpenCancelDialog() {
        mutableState.update {
            it.copy(showBottomSheetAdditionalPhotosSelector = TestThisDeviceScreenModel.Dialog.Cancel)
        }
    }
}
