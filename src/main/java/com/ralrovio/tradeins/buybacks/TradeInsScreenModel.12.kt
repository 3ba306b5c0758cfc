package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.isStatusless
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Instant

class TradeInsScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val eventsMutableFlow: MutableSharedFlow<Events>,
    initialState: State,
) : StateScreenModel<TradeInsScreenModel.State>(initialState) {

    private fun getBuyBacksSummary(from: Instant, until: Instant) {
        screenModelScope.launchDefault {
            // Buyback managers fetch by organization id. Every other feature type fetches by store
            // id.
            val result = if (state.value.featureType == CheckinFeatureTypes.BUYBACK_MANAGER)
                tradeInsRepository
                    .getBuyBacksByDatePerOrganization(
                        state.value.organization.id,
                        from,
                        until,
                    )
            else
                tradeInsRepository
                    .getBuyBacksByDate(
                        state.value.store.id,
                        from,
                        until
                    )

            // Keep only buybacks that have a status and are not cancelled
            val buyBacks = result?.filter {
                !isStatusless(it.status) && it.status != TradeinStatusModes.CANCELLED
            }

            var cost: Double = 0.0
            var revenue: Double = 0.0
            var net: Double = 0.0

            // Totals and summaries are computed only when the filtered list is non-empty, or while
            // loading even if it is empty. A null result leaves cost, revenue and net at zero.
            if (buyBacks != null && (state.value.loading || buyBacks.isNotEmpty())) {
                cost = buyBacks.sumOf { it.cost }
                revenue = buyBacks.sumOf { it.guaranteedPrice }
                // For example, guaranteed prices summing to 500.0 and costs summing to 320.0 give
                // a net of 180.0.
                net = revenue - cost

                mutableState.update {
                    it.copy(
                        buyBacks = buyBacks
                    )
                }

                summaryDeviceModel()

                summaryDeviceGrading(
                    buybacks = buyBacks
                )

                summaryTradeinsStatus()
            }

            // This runs on every path. A null result becomes an empty list with zero totals,
            // replacing the earlier values.
            mutableState.update {
                it.copy(
                    buyBacks = buyBacks.orEmpty(),

                    cost = cost,
                    revenue = revenue,
                    net = net,
                )
            }
        }
    }

    fun onCreateQuote() {
        screenModelScope.launchDefault {
            // emit is a suspend function, so it has to run inside a coroutine.
            eventsMutableFlow.emit(Events.OnCreateQuote)
        }
    }

    fun onResetFilters() {
        // The query is read before the state changes, so resetFilters receives the query that was
        // in effect before the reset.
        val query = state.value.query

        mutableState.update {
            it.copy(
                isLegacy = true
            )
        }

        screenModelScope.launchDefault {
            resetFilters(
                oldQuery = query,
                screenModel = this@TradeInsScreenModel
            )
        }
    }

    fun onPrintLabels() {
        printLabels(getBuybacksSelected())
    }

    fun onDownload() {
        toggleDownloadPdfDialog(true)
    }

    fun onPaymentMethods(value: Boolean) {
        mutableState.update {
            it.copy(
                showPaymentDialog = value
            )
        }
    }

    /**
     * A new search drops the loaded trade-ins and any checked rows.
     */
    fun onSearch(query: String) {
        mutableState.update {
            it.copy(
                tradeIns = emptyList(),
                page = 20,
                pageSize = 0,
                query = query,
                isLegacy = false,
                checkedRows = emptyList()
            )
        }
    }

    fun onCheckAll() {
        screenModelScope.launchDefault {
            val currentState = state.value
            // all() is true on an empty list, so with no buybacks this branch clears checkedRows.
            val isAllSelected =
                currentState.buyBacks.all { currentState.checkedRows.contains(it.id) }
            if (isAllSelected) {
                mutableState.update {
                    it.copy(
                        checkedRows = emptyList(),
                    )
                }
            } else {
                val checkedIds = currentState.buyBacks.map { it.id }
                mutableState.update {
                    it.copy(
                        checkedRows = checkedIds,
                    )
                }
            }
        }
    }
}
