package com.ralrovio.tradeins.buybacks

import androidx.compose.runtime.internal.StabilityInferred
import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBacksWithTotal
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.customer.CustomersResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

// This file shows part 8 of the TradeInsScreenModel class: the suspending routine
// that loads the buy-backs for the current query and filters, then resolves the
// customers they refer to and publishes the results into the screen state.
// Members of the class used here, declared in other parts:
//   class State
//   sealed class Events
//   val buyBacks: List<BuyBack>
//   val customers: Map<Int, Customer>
//   val query: String
//   val store: Store
//   val organization: Organization
//   val featureType: CheckinFeatureTypes
//   val buybackLimit: Int
//   val buybackOffset: Int
//   val dateFilterSelected: DateFilter
//   val statusFilter: List<TradeinStatusModes>
//   val selectedDeviceStatuses: List<TradeinDeviceStatuses>
//   val selectedPaymentStatuses
//   val campaignStatusFilter: List<Boolean>
//   fun copy(...): State
@StabilityInferred(parameters = 0)
class TradeInsScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val customerRepository: CustomerRepository,
) : StateScreenModel<TradeInsScreenModel.State>(State()) {

    private val eventsMutableFlow = MutableSharedFlow<Events>()

    private suspend fun getBuyBacks(): Boolean {
        // One snapshot drives the whole load. The later updates read the live state, so changes
        // made while the requests run are kept.
        val state = state.value
        // A "BB-" prefix is stripped; a query made only of one or two 'b's searches for everything
        val query = when {
            // For example, " bb-1042 " becomes "1042", and "Bb" becomes "". This check runs first,
            // so "BB-" alone also becomes "".
            state.query.trim().startsWith("BB-", ignoreCase = true) ->
                state.query.trim().substring(3)
            state.query.trim().length <= 2 && state.query.trim().all { it.equals('b', ignoreCase = true) } ->
                ""
            else ->
                state.query.trim()
        }
        val buyBacks = when (state.featureType) {
            CheckinFeatureTypes.BUYBACK_MANAGER -> {
                // An empty status filter is expanded to the name of every TradeinStatusModes
                // entry. The store branch passes null instead.
                tradeInsRepository.getTradeInsByOrganizationId(
                    query,
                    state.organization.id,
                    emptyList(),
                    state.selectedDeviceStatuses,
                    state.selectedPaymentStatuses,
                    state.statusFilter.ifEmpty { TradeinStatusModes.entries }.map { it.name },
                    state.dateFilterSelected.endDate,
                    state.dateFilterSelected.startDate,
                    state.buybackLimit,
                    state.buybackOffset,
                ).let {
                    BuyBacksWithTotal(
                        buybacks = it.rows,
                        total = it.totalCount,
                    )
                }
            }
            else -> {
                // Empty status and campaign filters are sent as null, not as empty lists.
                tradeInsRepository.searchBuyBacks(
                    storeId = state.store.id,
                    offset = state.buybackOffset,
                    limit = state.buybackLimit,
                    query = query,
                    startDate = state.dateFilterSelected.startDate,
                    endDate = state.dateFilterSelected.endDate,
                    status = state.statusFilter.ifEmpty { null },
                    isCampaign = state.campaignStatusFilter.ifEmpty { null },
                )
            }
        }
        // A null result counts as a failed load. The caller gets false, and the screen gets an
        // error notification.
        if (buyBacks == null) {
            mutableState.update { it.copy(isLoading = false, isLoadingMore = false) }
            eventsMutableFlow.emit(
                Events.Notification(
                    MR.strings.unexpected_error.localized(),
                    MR.strings.error_loading_tradeins.localized(),
                    NotificationType.ERROR,
                ),
            )
            return false
        }
        // The total is published even when this page has no rows.
        mutableState.update { it.copy(total = buyBacks.total) }
        // Rows are appended to what is already shown, so each page at the current offset extends
        // the list. An empty page changes nothing.
        buyBacks.buybacks.takeIf { it.isNotEmpty() }?.let { newBuyBacks ->
            val missingCustomers = newBuyBacks.map { it.customerId }.distinct().minus(state.customers.keys)
            // Customers are only requested for ids not already in the snapshot's map, and each id
            // is requested once.
            val customers = if (missingCustomers.isNotEmpty()) {
                when (val result = customerRepository.get(missingCustomers)) {
                    is CustomersResult.Error -> {
                        eventsMutableFlow.emit(
                            Events.Notification(
                                MR.strings.unexpected_error.localized(),
                                MR.strings.error_loading_customers.localized(),
                                NotificationType.ERROR,
                            ),
                        )
                        // If the customer lookup fails, the buy-backs are still appended and the
                        // method still returns true.
                        emptyList()
                    }
                    is CustomersResult.Success -> result.customers
                }
            } else {
                emptyList()
            }
            mutableState.update {
                it.copy(
                    buyBacks = it.buyBacks + newBuyBacks,
                    customers = it.customers + customers.associateBy { customer -> customer.id },
                )
            }
        }
        // Both loading flags are cleared here on the success path, as on a failed load above.
        mutableState.update { it.copy(isLoading = false, isLoadingMore = false) }
        return true
    }
}
