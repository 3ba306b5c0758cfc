package com.ralrovio.tradeins.purchase

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.device.DeviceRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.tradeins.buybacks.CampaignStep
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

class BuyBackPurchaseScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val deviceRepository: DeviceRepository,
) : StateScreenModel<BuyBackPurchaseScreenModel.State>(State()) {
    /**
     * With no replay or buffer, events emitted while nothing collects are dropped, and emit
     * suspends until every active collector takes the value.
     */
    private val eventsMutableFlow: MutableSharedFlow<Events> = MutableSharedFlow()

    fun onCancelTradeIn(cancellationDetails: String) {
        // The modal is cleared before the request, so it closes whatever the result.
        mutableState.update {
            it.copy(cancelTradeInModal = null)
        }

        screenModelScope.launchDefault {
            val response =
                tradeInsRepository.cancelTradeIn(
                    state.value.buyback.id,
                    cancellationDetails
                )

            // A null response is the only case reported; success emits no notification.
            if(response == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.failed_update_status.localized(),
                        NotificationType.ERROR
                    )
                )
            }
        }

        // This runs in its own coroutine, so OnCancel is sent without waiting for the cancel
        // request to finish.
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(Events.OnCancel)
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

    fun onOpenDeviceCampaignsModal() {
        mutableState.update {
            it.copy(
                showDeviceCampaignsModal = true,
                selectedCampaign = null,
                campaignTerms = "",
                campaignDetails = null,
                currentCampaignStep = CampaignStep.STEP_1
            )
        }
    }

    fun onCloseDeviceCampaignsModal() {
        mutableState.update {
            it.copy(
                showDeviceCampaignsModal = false,
                selectedCampaign = null,
                campaignTerms = "",
                campaignDetails = null,
                currentCampaignStep = CampaignStep.STEP_1
            )
        }

        onSearchCampaigns("")
    }

    /**
     * Unlike close, this only hides the modal and keeps the selected campaign, terms, details and
     * step.
     */
    fun onFinishDeviceCampaignsModal() {
        mutableState.update {
            it.copy(
                showDeviceCampaignsModal = false
            )
        }
    }

    private suspend fun getCampaigns(): Boolean {
        // Campaigns are merged into the list read from this snapshot, not from the state current
        // when the search returns.
        state.value.run {
            val query = campaignsQuery.trim()
            // Without a capacity, the lookup uses id 0.
            val capacityId = deviceCapacity?.id ?: 0
            val deviceInfo = deviceRepository.getDeviceInfoByCapacityId(capacityId)
            val storeId = store.id
            val offset = campaignsOffset
            val limit = campaignsLimit
            val organizationId = store.organizationId
            val countryCode = store.country?.code ?: "US"
            // Slugs drop spaces and lowercase, e.g. "Galaxy S21" becomes "galaxys21".
            val brandSlug = deviceInfo?.brandName?.replace(" ", "")?.lowercase() ?: ""
            val modelSlug = deviceInfo?.modelName?.replace(" ", "")?.lowercase() ?: ""
            val storageSize = deviceInfo?.capacity?.replace(" ", "")?.lowercase() ?: ""
            val deviceType =
                if (isTablet) DeviceTypes.TABLET
                else DeviceTypes.SMARTPHONE

            val tradeinDeviceCampaign = tradeInsRepository.searchDeviceCampaigns(
                storeId, organizationId, countryCode, brandSlug, modelSlug, storageSize, query, limit, offset, deviceType
            )

            // An empty page leaves the loaded list unchanged.
            if (tradeinDeviceCampaign.isNotEmpty()) {
                // Append the new page to the loaded campaigns, dropping duplicates by id
                val updatedCampaigns = (campaigns + tradeinDeviceCampaign).distinctBy { it.id }
                mutableState.update { it.copy(campaigns = updatedCampaigns) }
            }
        }
        // Progress is cleared, and true returned, whether or not anything was loaded.
        mutableState.update { it.copy(showProgress = false) }
        return true
    }
}
