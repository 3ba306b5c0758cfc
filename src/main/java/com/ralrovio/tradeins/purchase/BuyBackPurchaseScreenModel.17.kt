package com.ralrovio.tradeins.purchase

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradeins.TradeinDeviceCampaign
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.tradeins.buybacks.CampaignStep
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * Each platform target must supply an actual implementation.
 */
expect suspend fun convertFileContent(file: FileData): FileData

class BuyBackPurchaseScreenModel() : StateScreenModel<BuyBackPurchaseScreenModel.State>(State()) {

    private val campaignsMutex = Mutex()

    fun onSetImei(imei: String) {
        mutableState.update { state ->
            state.copy(imei = imei)
        }
    }

    fun onSetSerialNumber(sn: String) {
        mutableState.update { state ->
            state.copy(sn = sn)
        }
    }

    fun onSetEan(ean: String) {
        mutableState.update { state ->
            state.copy(ean = ean)
        }
    }

    fun onImeiValidation(imei: String, validate: Boolean){
        // The loading flag is raised before the validation is launched, so it is already set when
        // this call returns.
        mutableState.update { it.copy(imeiValidationLoading = true) }
        screenModelScope.launchDefault {
            runImeiValidation(validate, imei)
        }
    }

    fun onResetImei() {
        mutableState.update { state ->
            state.copy(imei = null, sn = null, fileSelectedForCampaign = null)
        }
    }

    fun onSelectCampaign(campaign: TradeinDeviceCampaign){
        mutableState.update { state ->
            state.copy(selectedCampaign = campaign)
        }
    }

    fun onSetStep(step: CampaignStep) {
        mutableState.update { state ->
            state.copy(step = step)
        }
    }

    fun onSearchCampaigns(query: String) {
        // A new search starts paging from the beginning
        mutableState.update {
            it.copy(
                campaignsOffset = 0,
                foundCampaigns = emptyList(),
                campaignsSearchTerm = query,
                campaignsEndReached = false
            )
        }

        screenModelScope.launchDefault {
            getCampaigns()
        }
    }

    fun onFetchMoreCampaignItems() {
        screenModelScope.launchDefault {
            // Another page load already holds the lock, so this request is dropped rather than
            // queued; the offset then advances only once per page.
            if (campaignsMutex.tryLock().not()) {
                return@launchDefault
            }
            try {
                // The offset is captured before it is advanced so it can be restored. For example,
                // offset 0 with limit 20 becomes 20, and a failed load sets it back to 0.
                val offset = state.value.campaignsOffset
                mutableState.update {
                    it.copy(
                        campaignsOffset = offset + state.value.campaignsLimit
                    )
                }

                // Restore the previous offset when the next page could not be loaded
                if (getCampaigns().not()) {
                    mutableState.update {
                        it.copy(
                            campaignsOffset = offset
                        )
                    }
                }
            } finally {
                // The unlock sits in finally so that an exception from getCampaigns cannot leave
                // the mutex held, which would silently block every later page.
                campaignsMutex.unlock()
            }
        }
    }

    private suspend fun convertFile(file: FileData): FileData? {
        return coroutineScope {
            convertFileContent(file)
        }
    }
}
