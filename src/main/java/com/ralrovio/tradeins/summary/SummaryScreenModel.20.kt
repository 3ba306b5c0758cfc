package com.ralrovio.tradeins.summary

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinSignatureTypes
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

class SummaryScreenModel(
    internal val tradeInsRepository: TradeInsRepository
) : StateScreenModel<SummaryScreenModel.State>(State()) {

    /**
     * Unlike the other loaders, this one has no try/catch, so repository failures reach the
     * caller.
     */
    private suspend fun getTermsSignatureFile(): String =
        coroutineScope {
            tradeInsRepository.getTradeinTermsSignature(Resources.getTemp(), state.value.buybackUuid)
        }

    private suspend fun getContractHtml(): String =
        coroutineScope {
            try {
                tradeInsRepository.getSignatureTemplate(
                    state.value.store.organizationId,
                    // Stores without a country fall back to the US template
                    state.value.store.country?.code ?: "US",
                    TradeinSignatureTypes.CONTRACT
                )
            } catch (e: Exception) {
                ""
            }
        }

    private suspend fun getTermsHtml(): String? =
        coroutineScope {
            try {
                tradeInsRepository.getSignatureTemplate(
                    state.value.store.organizationId,
                    state.value.store.country?.code ?: "US",
                    TradeinSignatureTypes.TERMS
                )
            } catch (e: Exception) {
                // A failed terms lookup yields null, while a failed contract lookup yields an
                // empty string, so callers can tell "no terms" apart.
                null
            }
        }

    private suspend fun getTradeinCheckedInputs(buybackId: Int): List<String> =
        coroutineScope {
            try {
                // The checked and unchecked lists fetch separately. One can fail and come back
                // empty while the other succeeds.
                val inputs = tradeInsRepository.getContractChecks(buybackId)
                inputs.filter { it.checked }.map { it.description }
            } catch (e: Exception) {
                emptyList()
            }
        }

    private suspend fun getTradeinUncheckedInputs(buybackId: Int): List<String> =
        coroutineScope {
            try {
                val inputs = tradeInsRepository.getContractChecks(buybackId)
                inputs.filter { !it.checked }.map { it.description }
            } catch (e: Exception) {
                emptyList()
            }
        }

    private suspend fun getTradeinFiscalCode(tradeinId: Int): String =
        coroutineScope {
            try {
                // A missing record and a failed request both give an empty string.
                tradeInsRepository.getTradeinFiscalCode(tradeinId)?.fiscalCode ?: ""
            } catch (e: Exception) {
                ""
            }
        }

    fun onUpdatePaymentStatus(status: TradeinPaymentStatus) {
        screenModelScope.launchDefault {
            // The update uses the numeric id but the reload looks up by uuid. If the reload
            // returns null, the state keeps the previous buyback and its old payment status.
            tradeInsRepository.updateTradeInPaymentStatus(state.value.buyback.id, status)
            // Reload the trade-in so the state reflects the new payment status
            val tradeIn = tradeInsRepository.getBuyBack(state.value.buyback.uuid)
            if (tradeIn != null) {
                mutableState.update { state -> state.copy(buyback = tradeIn) }
            }
        }
    }

}
