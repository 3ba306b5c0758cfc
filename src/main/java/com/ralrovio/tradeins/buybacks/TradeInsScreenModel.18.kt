package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.checkin.CheckinTableFilterTypes
import com.adcentral.client.model.checkin.TableFilterItem
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.isStatusless
import com.ralrovio.checkin.model.DdlItem
import com.ralrovio.checkin.repository.checkIn.CheckInRepository
import com.ralrovio.checkin.server.model.device.DateFilter
import com.ralrovio.checkin.server.model.device.SearchFilters
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.coroutines.launchDefault
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

internal class TradeInsScreenModel(
    private val repairsRepository: RepairsRepository,
    private val buybacksRepository: BuybacksRepository,
    private val db: CheckInDataSource,
    private val newDiagnosticManager: NewDiagnosticManager,
    private val checkInRepository: CheckInRepository,
) : StateScreenModel<State>(
    State(
        store = db.getSelectedStore(),
        storeNumber = db.getSubscriptions().subscribedStoreIds.size,
        locationName = db.getSelectedStore().locationName.orEmpty(),
    )
) {

    fun onStatusFilter(values: List<String>) {
        // Labels are matched against each status's translated text, and labels with no match are
        // dropped. An empty list gives an empty selection unless no status counts as selectable.
        val selectedStatuses = values.mapNotNull { itemName ->
            TradeinStatusModes.entries.find {
                it.translate() == itemName
            }
        }

        // A selection covering every status that is not statusless counts as "all". The saved
        // filter and the state then hold every entry, statusless ones included, instead of only
        // the picked ones.
        val statusesDdlInFilter =
            TradeinStatusModes.entries.filterNot { status ->
                status.isStatusless()
            }

        screenModelScope.launchDefault {
            checkInRepository.createTableFilter(
                storeId = state.value.store.id,
                type = CheckinTableFilterTypes.STATUS,
                feature = CheckinFeatureTypes.BUYBACK,
                filterItem = TableFilterItem.Status(
                    storeId = state.value.store.id,
                    statuses = if (statusesDdlInFilter.all { it in selectedStatuses }) TradeinStatusModes.entries.map { it.name }
                    else selectedStatuses.map { it.name }
                ),
            )
            // Paging and row selection are reset so the next fetch starts again from page 0 with
            // 20 rows. This keeps rows under the old filter from staying listed or selected.
            mutableState.update {
                it.copy(
                    buyBacks = emptyList(),
                    pageSize = 20,
                    pageNumber = 0,
                    selectedBuyBacks = emptyList(),
                    areAllSelected = false,
                    selectedStatusIds = if (statusesDdlInFilter.all { it in selectedStatuses }) TradeinStatusModes.entries
                    else selectedStatuses
                )
            }
            // This runs in the same coroutine after the filter is saved and state is reset, so the
            // fetch always sees the new statuses.
            onFetchBuyBacks()
        }
    }

    fun onCampaignFilter(values: List<DdlItem<Boolean>>) {
        // Campaign ids only change the state here. Unlike statuses, they are never saved as a
        // table filter.
        mutableState.update {
            it.copy(
                buyBacks = emptyList(),
                pageSize = 20,
                pageNumber = 0,
                selectedBuyBacks = emptyList(),
                areAllSelected = false,
                filterCampaignIds = values.map { it.id }
            )
        }
        onFetchBuyBacks()
    }

    fun onSummaryDateFilter(dateFilter: DateFilter) {
        mutableState.update {
            it.copy(summaryDateFilter = dateFilter)
        }
        getBuyBacksSummary(
            from = dateFilter.startDate,
            until = dateFilter.endDate,
        )
    }

    fun setDefaultSummaryDateFilter() {
        val filter = SearchFilters.LAST_THIRTY_DAYS
        // The start is midnight 30 calendar days ago in the device zone. For example, on March 31
        // the range runs from March 1 00:00 to March 31 23:59:59.999, which spans 31 days.
        val startDate = Clock.System.now()
            .toLocalDateTime(TimeZone.currentSystemDefault()).date
            .minus(DatePeriod(days = 30))
            .atStartOfDayIn(TimeZone.currentSystemDefault())
        // End of the current day: next midnight minus one millisecond
        val endDate = Clock.System.now()
            .toLocalDateTime(TimeZone.currentSystemDefault()).date
            .atStartOfDayIn(TimeZone.currentSystemDefault())
            .plus(1.days - 1.milliseconds)
        val defaultSummaryFilter = DateFilter(
        filter = filter,
        startDate = startDate,
        endDate = endDate,
        )
        // This only stores the range. No summary is fetched here, unlike in onSummaryDateFilter.
        mutableState.update {
            it.copy(summaryDateFilter = defaultSummaryFilter)
        }
    }

    fun onCreditsClick(open: Boolean) {
        mutableState.update {
            it.copy(showCreditsModal = open)
        }
    }

    fun onCloseCreditsModal() {
        // The credits form goes back to defaults: empty credits and USD.
        mutableState.update {
            it.copy(
                showCreditsModal = false,
                diagnosticCredits = "",
                currencyValue = DiagnosticCreditsCurrency.getCurrencyValue(DiagnosticCreditsCurrency.USD),
                creditNoteCreate = true,
                currencyDefaultLabel = "USD 0.00",
                currencySelected = DiagnosticCreditsCurrency.USD,
                isCreditsEditColumnVisible = false,
                isRebateApplyCust = false,
            )
        }
    }

    // Credits must be a non-zero multiple of 50
    private fun areCreditsValid(): Boolean {
        // Empty or non-numeric text gives null and is rejected. For example, 150 passes, while 120
        // and 0 fail.
        val creditsNo = state.value.diagnosticCredits.toIntOrNull()
        return creditsNo != null &&
                creditsNo.rem(50) == 0 &&
                creditsNo != 0
    }
}
