/*
 * Holds the state of a trade-in listing screen as a Voyager StateScreenModel, whose single State
 * value carries table column layouts, list data, paging and filter fields, and many UI flags. The
 * first State is filled from the auth repository at construction, and every other field starts
 * from its default. When a State is built without them, the column lists are made from localized
 * string resources, and two main-table widths depend on the organization's settings. The other
 * injected repositories and services are kept as private fields.
 */
package com.ralrovio.tradeins.buybacks

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.tradein.TradeinDeviceStatuses
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.localization.MR
import com.adcentral.localization.two.AR
import com.ralrovio.checkin.model.TableAlign
import com.ralrovio.checkin.model.TableColumn
import com.ralrovio.checkin.server.model.device.DateFilter
import com.ralrovio.checkin.server.model.device.SearchFilters
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import dev.icerock.moko.resources.StringResource
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

/**
 * The superclass receives the first State before any body code runs, so the auth repository's
 * user, store and organization are read at that moment. The store is fetched twice: once for the
 * store field and once to read its tablet feature type. Count starts at 0 and loading at true.
 */
class TradeInsScreenModel(
    private val buyBackRepository: BuyBackRepository,
    private val authRepository: AuthRepository,
    private val offersRepository: OffersRepository,
    private val dateService: DateService,
    private val settingsRepository: SettingsRepository
) : StateScreenModel<TradeInsScreenModel.State>(State(user = authRepository.getUser(), store = authRepository.getStore(), organization = authRepository.getOrganization().organization, featureType = authRepository.getStore().getTabletFeatureType(), count = 0)) {

    /**
     * Immutable snapshot of the screen. Defaults that read earlier parameters, such as column
     * widths reading organization, are evaluated only when a State is built without that argument.
     * Because copy() reuses current values, copying in a new organization leaves the columns as
     * first computed. The same holds for dateFilter and managerDateFilter, which each compute a
     * 31-calendar-day window from the clock: day D-30 at midnight through the last millisecond of
     * day D. Unless passed, secondaryDateFilter is the very dateFilter value. Only user, store,
     * organization, featureType and count have no default.
     */
    data class State(
        val loading: Boolean = true,
        val user: User,
        val store: Store,
        val organization: Organization,
        val featureType: CheckinFeatureTypes,
        val columns: List<TableColumn> = buildList {
            /**
             * Trade-in ID column is fixed at 180 dp and centred, whatever the organization
             * settings.
             */
            add(
                TableColumn(
                    title = MR.strings.trade_in_id.localized(),
                    width = 180.dp,
                    align = TableAlign.CENTER
                )
            )
            /**
             * Customer column narrows to 146 dp only when allowEditTradeinPricing is exactly true;
             * false and null both give 246 dp.
             */
            add(
                TableColumn(
                    title = MR.strings.checkins_table_column_customer.localized(),
                    width = if (organization.allowEditTradeinPricing == true) 146.dp else 246.dp,
                    align = TableAlign.CENTER
                )
            )
            /**
             * Model column is the only left-aligned one in this table, fixed at 150 dp.
             */
            add(
                TableColumn(
                    title = MR.strings.diagnostic_testing_info_model.localized(),
                    width = 150.dp,
                    align = TableAlign.LEFT
                )
            )
            /**
             * Grading column is 150 dp in MANUAL trade-in mode and 50 dp in any other mode. With
             * the customer width, the table totals 180+146+150+150 = 626 dp for editable pricing
             * in manual mode and 180+246+150+50 = 626 dp with neither. Manual mode without
             * editable pricing gives 726 dp, and editable pricing outside manual mode gives 526
             * dp.
             */
            add(
                TableColumn(
                    title = MR.strings.grading.localized(),
                    width = if (organization.tradeinMode == TradeinModes.MANUAL) 150.dp else 50.dp,
                    align = TableAlign.CENTER
                )
            )
        },
        val managerColumns: List<TableColumn> = buildList {
            // Manager table starts with an untitled 20 dp column. Its thirteen columns add up to
            // 1420 dp, and none of their widths depend on organization settings.
            add(
                TableColumn(
                    title = "",
                    width = 20.dp
                )
            )
            // Columns that set no align use the TableColumn default.
            add(
                TableColumn(
                    title = MR.strings.trade_in_id.localized(),
                    width = 160.dp
                )
            )
            // Store title comes from the AR resource set rather than MR, as do purchased price,
            // payment status and trade-in status.
            add(
                TableColumn(
                    title = AR.strings.store.localized(),
                    width = 190.dp
                )
            )
            // Widest manager column at 220 dp.
            add(
                TableColumn(
                    title = MR.strings.device_info.localized(),
                    width = 220.dp
                )
            )
            // IMEI is 130 dp and centred.
            add(
                TableColumn(
                    title = MR.strings.imei.localized(),
                    width = 130.dp,
                    align = TableAlign.CENTER
                )
            )
            // Second untitled column, 30 dp, placed between IMEI and grade.
            add(
                TableColumn(
                    title = "",
                    width = 30.dp
                )
            )
            // Grade column is left-aligned at 80 dp.
            add(
                TableColumn(
                    title = MR.strings.grade.localized(),
                    width = 80.dp,
                    align = TableAlign.LEFT
                )
            )
            // Sets both the column alignment and a Compose TextAlign.Center; no other column in
            // this class passes textAlign.
            add(
                TableColumn(
                    title = AR.strings.purchased_price.localized(),
                    width = 100.dp,
                    align = TableAlign.CENTER,
                    textAlign = TextAlign.Center
                )
            )
            // Untitled 20 dp column between purchased price and date.
            add(
                TableColumn(
                    title = "",
                    width = 20.dp
                )
            )
            // Date column at 180 dp with default alignment.
            add(
                TableColumn(
                    title = MR.strings.date.localized(),
                    width = 180.dp
                )
            )
            // Payment status is centred at 120 dp.
            add(
                TableColumn(
                    title = AR.strings.payment_status.localized(),
                    width = 120.dp,
                    align = TableAlign.CENTER
                )
            )
            // Untitled 20 dp column before the final status column; four of the thirteen manager
            // columns have an empty title.
            add(
                TableColumn(
                    title = "",
                    width = 20.dp
                )
            )
            // Last manager column, trade-in status, centred at 150 dp.
            add(
                TableColumn(
                    title = AR.strings.trade_in_status.localized(),
                    width = 150.dp,
                    align = TableAlign.CENTER
                )
            )
        },
        val buyBacks: List<BuyBack> = emptyList(),
        val buybackLimit: Int = 20,
        val buybackOffset: Int = 0,
        val totalBuybacks: Int = 0,
        val detailRows: List<DetailRow> = emptyList(),
        val isSearchEnabled: Boolean = true,
        val searchResults: List<SearchResultRow> = emptyList(),
        val deviceItems: List<DeviceSummaryRow> = emptyList(),
        val historyItems: List<DeviceHistoryRow> = emptyList(),
        val pendingItems: List<PendingRow> = emptyList(),
        val deviceSummaryColumns: List<TableColumn> = buildList {
            // Device summary table pairs a 140 dp model column with a 120 dp count column, 260 dp
            // in all, both at 12 sp.
            add(
                TableColumn(
                    title = MR.strings.checkins_device_manual_device_model.localized(),
                    width = 140.dp,
                    fontSize = 12.sp
                )
            )
            // This count column title is shared by all three summary tables.
            add(
                TableColumn(
                    title = MR.strings.diagnostic_table_column_n_devices.localized(),
                    width = 120.dp,
                    align = TableAlign.CENTER,
                    fontSize = 12.sp
                )
            )
        },
        val gradingSummaryColumns: List<TableColumn> = buildList {
            // Grading summary reuses the same 140 and 120 dp, 12 sp layout as the device summary.
            add(
                TableColumn(
                    title = MR.strings.diagnostic_table_column_grading.localized(),
                    width = 140.dp,
                    fontSize = 12.sp
                )
            )
            // Centred device count beside each grading entry.
            add(
                TableColumn(
                    title = MR.strings.diagnostic_table_column_n_devices.localized(),
                    width = 120.dp,
                    align = TableAlign.CENTER,
                    fontSize = 12.sp
                )
            )
        },
        val statusSummaryColumns: List<TableColumn> = buildList {
            // Status summary follows the same two-column layout, with a status title in place of
            // model or grading.
            add(
                TableColumn(
                    title = MR.strings.checkins_table_column_status.localized(),
                    width = 140.dp,
                    fontSize = 12.sp
                )
            )
            // Same centred count column, the last column of the three summary tables.
            add(
                TableColumn(
                    title = MR.strings.diagnostic_table_column_n_devices.localized(),
                    width = 120.dp,
                    align = TableAlign.CENTER,
                    fontSize = 12.sp
                )
            )
        },
        val isRefreshing: Boolean = false,
        val hasMore: Boolean = false,
        val counts: Map<String, TradeinStatusCounts> = emptyMap(),
        val query: String = "",
        val isSearching: Boolean = false,
        val totalValue: Double = 0.0,
        val averageValue: Double = 0.0,
        val maxValue: Double = 0.0,
        val isExporting: Boolean = false,
        val isLoadingMore: Boolean = false,
        val selectedStoreId: String? = null,
        // Last thirty days, from the start of that day up to the last millisecond of today
        val dateFilter: DateFilter = DateFilter(
            SearchFilters.LAST_THIRTY_DAYS,
            Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
                .minus(DatePeriod(days = 30))
                .atStartOfDayIn(TimeZone.currentSystemDefault()),
            Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
                .atStartOfDayIn(TimeZone.currentSystemDefault()) +
                (1.toDuration(DurationUnit.DAYS) - 1.toDuration(DurationUnit.MILLISECONDS))
        ),
        val managerDateFilter: DateFilter = DateFilter(
            SearchFilters.LAST_THIRTY_DAYS,
            Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
                .minus(DatePeriod(days = 30))
                .atStartOfDayIn(TimeZone.currentSystemDefault()),
            Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
                .atStartOfDayIn(TimeZone.currentSystemDefault()) +
                (1.toDuration(DurationUnit.DAYS) - 1.toDuration(DurationUnit.MILLISECONDS))
        ),
        val secondaryDateFilter: DateFilter = dateFilter,
        val statusOptions: List<StatusOption> = emptyList(),
        val searchText: String = "",
        val selectedIndex: Int = 0,
        val showDetails: Boolean = false,
        val selectedId: String = "",
        val creditsValue: Double = DiagnosticCreditsCurrency.getCurrencyValue(currency = DiagnosticCreditsCurrency.USD),
        val isCurrencyVisible: Boolean = true,
        val creditsText: String = "USD 0.00",
        val currency: DiagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
        val isCreditsEnabled: Boolean = false,
        val isRefundable: Boolean = false,
        val countLabel: String = " 0 Trade-Ins",
        val count: Int,
        val showCount: Boolean = false,
        val selectedPage: Int? = null,
        val errorMessage: String? = null,
        val filterLabel: String = "",
        val emptyMessage: String = "",
        val showEmptyState: Boolean = false,
        val isConfirmVisible: Boolean = false,
        val selectedStatuses: List<StatusOption> = emptyList(),
        val isAllSelected: Boolean = false,
        val isSheetOpen: Boolean = false,
        val canEdit: Boolean = false,
        val selectedBuyBack: BuyBack? = null,
        val deviceStatuses: List<TradeinDeviceStatuses> = TradeinDeviceStatuses.entries,
        val paymentStatuses: List<TradeinPaymentStatus> = TradeinPaymentStatus.entries,
        val booleanChoices: List<Boolean> = listOf(true, false),
        val tags: List<com.adcentral.client.model.common.Tag> = emptyList(),
        val isDirty: Boolean = false,
        val isEnabled: Boolean = true,
        val draftNote: String = "",
        val draftName: String = "",
        val hasError: Boolean = false,
        val isInitialized: Boolean = false,
        val isDeleteConfirmVisible: Boolean = false
    )

}
