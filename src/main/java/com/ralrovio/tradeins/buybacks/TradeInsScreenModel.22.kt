package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinSignatureTypes
import com.adcentral.client.model.tradeins.TradeinPaymentTransaction
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

class TradeInsScreenModel(
    val tradeInsRepository: TradeInsRepository,
) : StateScreenModel<TradeInsScreenModel.State>(
    State()
) {

    /**
     * Any failure yields an empty string, and a store with no country uses the "US" template.
     */
    private suspend fun getContractHtml(): String = coroutineScope {
        try {
            tradeInsRepository.getSignatureTemplate(
                state.value.store.organizationId,
                state.value.store.country?.code ?: "US",
                TradeinSignatureTypes.CONTRACT
            )
        } catch (e: Exception) {
            ""
        }
    }

    private suspend fun getTermsHtml(): String? = coroutineScope {
        try {
            tradeInsRepository.getSignatureTemplate(
                state.value.store.organizationId,
                state.value.store.country?.code ?: "US",
                TradeinSignatureTypes.TERMS
            )
        } catch (e: Exception) {
            // A failed terms fetch yields null rather than an empty string, which keeps a failure
            // distinguishable from an empty template.
            null
        }
    }

    private suspend fun getTradeinCheckedInputs(buybackId: Int): List<String> = coroutineScope {
        try {
            val contractChecks = tradeInsRepository.getContractChecks(buybackId)
            contractChecks.filter { it.checked }.map { it.description }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * This fetches the contract checks again instead of reusing the checked-inputs result, and a
     * failure yields an empty list.
     */
    private suspend fun getTradeinUncheckedInputs(buybackId: Int): List<String> = coroutineScope {
        try {
            val contractChecks = tradeInsRepository.getContractChecks(buybackId)
            contractChecks.filter { !it.checked }.map { it.description }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * A missing record, a null fiscal code or a failure all yield an empty string.
     */
    private suspend fun getTradeinFiscalCode(tradeinId: Int): String = coroutineScope {
        try {
            tradeInsRepository.getTradeinFiscalCode(tradeinId)?.fiscalCode ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * This loader has no catch, so a repository failure propagates to the caller instead of
     * becoming a default value.
     */
    private suspend fun getTradeinTransaction(tradeinId: Int): TradeinPaymentTransaction? = coroutineScope {
        tradeInsRepository.getTradeinPaymentsTransaction(state.value.store.id, tradeinId)
    }

    // Changing the payment status filter clears the loaded list and restarts paging before refetching.
    fun setSelectedPaymentStatuses(statuses: List<TradeinPaymentStatus>) {
        mutableState.update {
            it.copy(buybacks = emptyList(), page = 0, selectedPaymentStatuses = statuses)
        }
        onFetchBuyBacks()
    }

    fun setFilterCsvModal(value: Boolean) {
        mutableState.update { it.copy(showFilterCsvModal = value) }
    }
}
