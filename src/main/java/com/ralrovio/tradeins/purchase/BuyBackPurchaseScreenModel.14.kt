package com.ralrovio.tradeins.purchase

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradeins.BuybackImageType
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlin.math.roundToInt

class BuyBackPurchaseScreenModel(
    initialState: State,
    private val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository,
    private val eventsMutableFlow: MutableSharedFlow<Events>
) : StateScreenModel<BuyBackPurchaseScreenModel.State>(initialState) {

    fun onCreditsChange(value: String) {
        val intValue = value.toIntOrNull()
        val currency = DiagnosticCreditsCurrency.getCurrencyName(state.value.diagnosticCreditsCurrency)
        mutableState.update {
            if (null != intValue && value.isNotEmpty()) {
                val cost = intValue * state.value.creditValue
                // Rounds to two decimals, e.g. 3.14159 becomes 314.159, then 314, then 3.14.
                val costRoundTwoDecimal = (cost * 100.0).roundToInt() / 100.0
                val tradeIns = when (intValue) {
                    // Zero credits show "0" directly without dividing by tradeInCost.
                    0 -> "0"
                    else -> (intValue / state.value.tradeInCost).toDouble().roundToInt().toString()
                }
                it.copy(
                    diagnosticCredits = value,
                    creditCostError = true,
                    creditCost = currency + " " + costRoundTwoDecimal,
                    isAddFundsButtonVisible = true,
                    tradeIns = " " + tradeIns + " Trade-Ins"
                )
            } else {
                // Empty or non-numeric input clears the field, shows a zero cost and hides the
                // add-funds button.
                it.copy(
                    creditCost = currency + " 0.00",
                    diagnosticCredits = "",
                    isAddFundsButtonVisible = false,
                    tradeIns = " 0 Trade-Ins"
                )
            }
        }
    }

    fun onInitialContractStatus() {
        mutableState.update {
            it.copy(contractStatus = ContractStatus.Idle)
        }
    }

    // Credits must be a non-zero multiple of 50
    private fun areCreditsValid(): Boolean =
        with(state.value.diagnosticCredits.toIntOrNull()) {
            // A non-numeric or empty entry gives null, and null == 0 is false, so it is invalid.
            // Negative multiples such as -100 pass this check.
            this?.rem(50) == 0 && this != 0
        }

    private fun getAdCentralCredits() {
        screenModelScope.launchDefault {
            when (val response =
                organizationRepository.findDiagnosticCredits(state.value.store.verifiedId(), state.value.store.organizationId)) {
                is DiagnosticCreditsResponse.Success ->{
                    mutableState.update {
                        it.copy(
                            merchantCredits = response.diagnosticCredits
                        )
                    }
                }
                is DiagnosticCreditsResponse.Error -> {
                    // With no error message in the response, the description is an empty string.
                    eventsMutableFlow.emit(
                        Events.Notification(
                            message = MR.strings.unexpected_error.localized(),
                            description = response.data?.message.orEmpty(),
                            type = NotificationType.ERROR
                        )
                    )
                }
            }
        }
    }


    private suspend fun saveUploadedTradeInImages() {
        val allImages = listOf(
            state.value.frontFileData,
            state.value.backFileData,
            state.value.leftFileData,
            state.value.rightFileData,
            state.value.bottomFileData,
            state.value.receiptFileData
        )
        // Return before creating an activity feed when no image was picked, so an empty feed is
        // never made.
        if(allImages.none { it !== null }) return

        val feedId = getOrCreateActivityFeed()
        if(feedId === null){
            eventsMutableFlow.emit(
                Events.Notification(
                    MR.strings.unexpected_error.localized(),
                    MR.strings.failed_create_activity_feed.localized(),
                    NotificationType.ERROR
                )
            )
            return
        }

        // The feed id is stored before any upload starts, so it is kept even if some uploads fail.
        mutableState.update { it.copy(activityFeedId = feedId) }

        BuybackImageType.entries.forEach { type ->
            val image = when(type){
                BuybackImageType.FRONT -> state.value.frontFileData
                BuybackImageType.BACK -> state.value.backFileData
                BuybackImageType.LEFT -> state.value.leftFileData
                BuybackImageType.RIGHT -> state.value.rightFileData
                BuybackImageType.BOTTOM -> state.value.bottomFileData
                BuybackImageType.RECEIPT -> state.value.receiptFileData
                // UNKNOWN__ has no image slot and is always skipped.
                BuybackImageType.UNKNOWN__ -> null
            }
            if(image !== null){
                val response = tradeInsRepository.createBuybackImageUpload(feedId, type, image, state.value.buyback.storeId)
                // A failed upload only sends a notification; the loop goes on with the remaining
                // image types.
                if(response === null){
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.failed_to_upload_image.localized(),
                            NotificationType.ERROR
                        )
                    )
                }
            }
        }
    }

}
