package com.ralrovio.tradeins.purchase

import androidx.compose.ui.graphics.toComposeImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.BuybackImageType
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.coroutines.launchIO
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.skia.Image

class BuyBackPurchaseScreenModel(
    initialState: State,
    private val tradeInsRepository: TradeInsRepository,
) : StateScreenModel<BuyBackPurchaseScreenModel.State>(initialState) {

    private val eventsMutableFlow = MutableSharedFlow<Events>()

    fun onSendContract() {
        screenModelScope.launchIO {
            when {
                state.value.contractStatus == ContractStatus.Idle -> {
                    val isSent = tradeInsRepository.sendContract(
                        state.value.buybackUuid,
                        state.value.phoneCode,
                        state.value.phoneNumber.filter { it.isDigit() }
                    )
                    // sendContract yields three outcomes: null is a warning that the contract is
                    // already signed, false is a send error, and true emits no event.
                    if (isSent == null) {
                        eventsMutableFlow.emit(
                            Events.Notification(
                                MR.strings.unexpected_error.localized(),
                                MR.strings.contract_signed_already.localized(),
                                NotificationType.WARNING,
                            )
                        )
                    } else if (!isSent) {
                        eventsMutableFlow.emit(
                            Events.Notification(
                                MR.strings.unexpected_error.localized(),
                                MR.strings.failed_send_contract.localized(),
                                NotificationType.ERROR,
                            )
                        )
                    }
                }

                // A Sent contract is reset to Idle, so the next call sends again. Statuses other
                // than Idle and Sent do nothing.
                state.value.contractStatus == ContractStatus.Sent -> {
                    mutableState.update { it.copy(contractStatus = ContractStatus.Idle) }
                }
            }
        }
    }

    /**
     * A null type clears the selected image type.
     */
    fun openUploadDialog(type: BuybackImageType?) = mutableState.update { it.copy(buybackImageType = type) }

    // Creates a photo activity feed for the buyback when the state has none yet.
    private suspend fun getOrCreateActivityFeed(): String? {
        val id = state.value.activityFeedId
        if (id != null) {
            return id
        }

        val response = tradeInsRepository.createBuyBackActivityFeed(
            state.value.buyback.id,
            BuyBackActivityFeedItem.Photo("", "", emptyList(), state.value.buyback.storeId),
            state.value.user.id,
            state.value.buyback.storeId
        )
        // A null response gives null. Otherwise the pair's second value is returned as the feed
        // id.
        return response?.second
    }

    private suspend fun fetchImage(
        type: BuybackImageType,
        imageFileId: String? = null,
        fromDb: Boolean = true,
        fileData: FileData? = null
    ) {
        // With fromDb, imageFileId must be non-null; otherwise fileData must be non-null.
        val content = if (fromDb) {
            tradeInsRepository.getBuybackImage(imageFileId!!)
        } else {
            fileData!!.content
        }
        // Null content leaves the state unchanged.
        if (content != null) {
            val imageBitmap = Image.makeFromEncoded(content).toComposeImageBitmap()
            mutableState.update {
                when (type) {
                    // Loaded from the database with the default fileData, the stored file data
                    // becomes null while the bitmap is set.
                    BuybackImageType.FRONT -> it.copy(frontFileData = fileData, frontImageBitmap = imageBitmap)
                    BuybackImageType.BACK -> it.copy(backFileData = fileData, backImageBitmap = imageBitmap)
                    BuybackImageType.LEFT -> it.copy(leftFileData = fileData, leftImageBitmap = imageBitmap)
                    BuybackImageType.RIGHT -> it.copy(rightFileData = fileData, rightImageBitmap = imageBitmap)
                    BuybackImageType.BOTTOM -> it.copy(bottomFileData = fileData, bottomImageBitmap = imageBitmap)
                    // The receipt uses the unprefixed fileData and imageBitmap fields.
                    BuybackImageType.RECEIPT -> it.copy(fileData = fileData, imageBitmap = imageBitmap)
                    // UNKNOWN__ leaves the state unchanged.
                    BuybackImageType.UNKNOWN__ -> it
                }
            }
        }
    }

    fun onUploadImage(
        type: BuybackImageType,
        files: List<FileData>
    ) {
        screenModelScope.launchDefault {
            uploadImages(
                files = files,
                imageType = type
            )
        }
    }

}
