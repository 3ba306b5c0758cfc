package com.ralrovio.tradeins.quotes

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticRequestCreditsInfo
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse
import com.ralrovio.coroutines.launchDefault
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BuyBackQuotesScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository
) : StateScreenModel<BuyBackQuotesScreenModel.State>(State()) {

    /**
     * Serialises customer fetches, so a query typed while an earlier fetch runs waits instead of
     * overlapping it.
     */
    private val customersMutex: Mutex = Mutex()
    /**
     * With no replay, an event emitted while nothing collects is dropped, and emit suspends until
     * current collectors receive it.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    fun onRequestCredits() {
        if (areCreditsValid()) {
            mutableState.update {
                // The dialog is closed and the in-progress flag set before the request starts, so
                // the UI updates at once.
                it.copy(showCreditsDialog = false, requestingCredits = true)
            }
            screenModelScope.launchDefault {
                tradeInsRepository.requestAdCentralCredits(
                    DiagnosticRequestCreditsInfo(
                        userId = state.value.user.id,
                        storeId = state.value.store.verifiedId(),
                        organizationId = state.value.store.organizationId,
                        userFullName = "${state.value.user.firstName} ${state.value.user.lastName}",
                        userEmail = state.value.user.email,
                        storeEmail = state.value.store.email,
                        diagnosticCredits = state.value.diagnosticCredits,
                        totalCreditsValue = state.value.totalCreditsValue,
                        storeName = state.value.store.name
                    )
                )
            }
        } else {
            // Invalid credits clear showCreditsError; onCreditsChange sets it to true whenever a
            // number is entered.
            mutableState.update {
                it.copy(showCreditsError = false)
            }
        }
    }

    fun onCreditsChange(value: String) {
        val intValue = value.toIntOrNull()
        val currencyName = DiagnosticCreditsCurrency.getCurrencyName(state.value.diagnosticCreditsCurrency)
        mutableState.update {
            // Non-numeric input clears the field and resets the totals to zero, with hasCredits
            // false.
            val result = if (intValue != null && value.isNotEmpty()) {
                val totalCreditsValue = intValue * state.value.creditValue
                val tradeInsValue = if (intValue == 0) "0" else "${(intValue / state.value.tradeInCost).toDouble().roundToInt()}"
                it.copy(
                    diagnosticCredits = value,
                    availableTradeIns = " $tradeInsValue Trade-Ins",
                    showCreditsError = true,
                    totalCreditsValue = "$currencyName ${(totalCreditsValue * 100.0).roundToInt() / 100.0}",
                    hasCredits = true
                )
            } else {
                it.copy(
                    diagnosticCredits = "",
                    availableTradeIns = " 0 Trade-Ins",
                    totalCreditsValue = "$currencyName 0.00",
                    hasCredits = false
                )
            }
            result
        }
    }

    private fun getAdCentralCredits() {
        screenModelScope.launchDefault {
            when (
                val result = organizationRepository.findDiagnosticCredits(
                    storeId = state.value.store.verifiedId(),
                    organizationId = state.value.store.organizationId
                )
            ) {
                is DiagnosticCreditsResponse.Success -> {
                    mutableState.update {
                        // Only success changes availableCredits; on error the previous value
                        // stays.
                        it.copy(availableCredits = result.diagnosticCredits)
                    }
                }

                is DiagnosticCreditsResponse.Error -> {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            title = MR.strings.unexpected_error.localized(),
                            message = result.data?.message ?: "",
                            type = NotificationType.ERROR
                        )
                    )
                }
            }
        }
    }

    companion object

    fun onSetCustomerQuery(value: String) {
        // A new query restarts the customer list from the first page
        mutableState.update {
            it.copy(customerQuery = value, limit = 20, offset = 0, customers = emptyList())
        }
        screenModelScope.launchDefault {
            customersMutex.withLock {
                getCustomers()
            }
        }
    }

}
