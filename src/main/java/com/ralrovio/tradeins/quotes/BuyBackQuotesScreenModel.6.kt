package com.ralrovio.tradeins.quotes

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.core.OrganizationTypes
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.client.model.tradein.TradeinQuoteStatuses
import com.ralrovio.checkin.repository.device.DeviceRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

class BuyBackQuotesScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository,
    private val deviceRepository: DeviceRepository,
    private val initialQuoteUuid: String? = null
) : StateScreenModel<BuyBackQuotesScreenModel.State>(State()) {

    private val tradeinQuotesMutex: Mutex = Mutex()

    private suspend fun getTradeinQuotes() {
        state.value.run {
            // Search the store's tradein quotes across all statuses
            val tradeinQuoteIds = tradeInsRepository.searchQuotes(
                organizationId = store.id,
                query = queryTradeinQuotes,
                statusIds = TradeinQuoteStatuses.entries, // Include all statuses
                limit = tradeinQuotesLimit,
                offset = tradeinQuotesOffset
            )

            // An empty page leaves the list, the loaded flag and the selection unchanged.
            if (tradeinQuoteIds.isNotEmpty()) {
                mutableState.update { state ->
                    val updatedTradeinQuotes = (state.tradeinQuotes + tradeinQuoteIds).distinct()
                    
                    // If we have a selected quote, keep it. Otherwise, check if we should select the initial one.
                    val selectedQuote = state.selectedTradeinQuote ?: run {
                        if (initialQuoteUuid != null) {
                            // Try to find the quote with the matching UUID (case-insensitive) in this page
                            tradeinQuoteIds.firstOrNull { 
                                it.uuid.equals(initialQuoteUuid, ignoreCase = true) 
                            }
                        } else {
                            null
                        }
                    }
                    
                    state.copy(
                        tradeinQuotes = updatedTradeinQuotes,
                        tradeinQuotesLoaded = true,
                        selectedTradeinQuote = selectedQuote
                    )
                }
            }
        }
    }

    private suspend fun getDeviceModels() {
        state.value.run {
            val organizationId = when {
                // STANDARD organizations use the AdCentral organization's settings and catalog.
                // The !! throws if that id is null.
                state.value.organization.type == OrganizationTypes.STANDARD -> {
                    organizationRepository.getAdCentralOrganizationId()!!
                }

                else -> state.value.organization.id
            }

            // Missing settings fall back to AUTOMATED_IOS, and a store without a country falls
            // back to "US".
            val tradeinMode = tradeInsRepository.getTradeInSettings(
                organizationId = organizationId,
                countryCode = state.value.store.country?.code ?: "US",
            )?.tradeinMode ?: TradeinModes.AUTOMATED_IOS

            val models = deviceRepository.getSmartphoneModels(
                query = queryModels,
                offset = modelOffset,
                limit = modelLimit,
                countryCode = state.value.store.country?.code ?: "US",
                organizationId = organizationId,
                tradeinMode = tradeinMode,
            ).filter { it.name !in invalidModels }
            // The page is filtered after fetching, so it can hold fewer than modelLimit models. If
            // every model is filtered out, the list stays unchanged.
            if (models.isNotEmpty()) {
                mutableState.update { state ->
                    state.copy(
                        deviceModels = (state.deviceModels + models).distinct()
                    )
                }
            }
        }
    }

    private suspend fun getCustomers() {
        state.value.let { state ->
            val query = state.customerInput.trim()
            val response = organizationRepository.getCustomers(
                organizationId = state.store.id,
                query = query,
                limit = state.customerLimit,
                offset = state.customerOffset
            )
            if (response.rows.isNotEmpty()) {
                mutableState.update { state ->
                    state.copy(
                        customers = state.customers + response.rows
                    )
                }
            }
            // The total is set even for an empty page, so a search with no matches reports its
            // count.
            mutableState.update { state ->
                state.copy(
                    customerTotalCount = response.totalCount
                )
            }
        }
    }

    fun onFetchTradeinQuotes() {
        screenModelScope.launchDefault {
            // Skip when a fetch is already running
            if (tradeinQuotesMutex.tryLock()) {
                try {
                    // Capturing the offset first lets the fetch below read the already-advanced
                    // value. With offset 0 and limit 20, this call stores 20 and requests quotes
                    // starting at 20.
                    val offset = state.value.tradeinQuotesOffset
                    mutableState.update {
                        it.copy(
                            tradeinQuotesOffset = (offset + state.value.tradeinQuotesLimit)
                        )
                    }
                    getTradeinQuotes()
                } finally {
                    tradeinQuotesMutex.unlock()
                }
            }
        }
    }

}
