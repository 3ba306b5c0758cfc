/*
 * Drives the trade-in list screen by keeping one immutable State in a Voyager StateScreenModel,
 * changing it only through copy-based updates and sending one-off events (notifications, creating
 * or opening a trade-in, starting a quote) through a shared flow. User actions call repositories
 * for paged trade-in lists, customers, credits, payout methods, printer settings and PDF inputs,
 * and merge the results back into State. Paged fetches are serialized by buybacksMutex, and every
 * filter or search change clears the loaded rows and resets the offset before another page is
 * requested. Loader and job classes in the same package receive the model itself and write State
 * through updateState. The summary dashboard, printing, credit purchase, shipping details,
 * payout-method editing and Wi-Fi settings each work on their own group of State fields.
 */
package com.ralrovio.tradeins.buybacks

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.checkin.CheckinTableFilterTypes
import com.adcentral.client.model.checkin.TableFilterItem
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceBasicInfo
import com.adcentral.client.model.device.DeviceModel
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinDeviceStatuses
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinPayoutMethods
import com.adcentral.client.model.tradein.TradeinSignatureTypes
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.BuyBacksWithTotal
import com.adcentral.client.model.tradeins.PayoutMethod
import com.adcentral.client.model.tradeins.TradeInContractCheck
import com.adcentral.client.model.tradeins.TradeinManagerReport
import com.adcentral.client.model.tradeins.TradeinPaymentTransaction
import com.adcentral.client.model.tradeins.getColor
import com.adcentral.client.model.tradeins.getDescription
import com.adcentral.client.model.tradeins.getOrder
import com.adcentral.client.model.tradeins.isStatusless
import com.adcentral.localization.MR
import com.adcentral.localization.two.AR
import com.ralrovio.checkin.base.formatBasic
import com.ralrovio.checkin.base.formatDayMonthYear
import com.ralrovio.checkin.base.formatSuffixShort
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.device.test.toDataRepository as toDataRepositoryIos
import com.ralrovio.checkin.device.toDataRepository
import com.ralrovio.checkin.model.DdlItem
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.PrintBuybackModel
import com.ralrovio.checkin.model.PrintBuybackSummaryModel
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.PrinterType
import com.ralrovio.checkin.model.TableAlign
import com.ralrovio.checkin.model.TableColumn
import com.ralrovio.checkin.model.WifiSettings
import com.ralrovio.checkin.model.tradeins.getAndroidTestStatus
import com.ralrovio.checkin.model.tradeins.getTestStatus
import com.ralrovio.checkin.repository.checkIn.CheckInRepository
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.checkin.server.model.customer.CustomerResult
import com.ralrovio.checkin.server.model.customer.CustomersResult
import com.ralrovio.checkin.server.model.device.DateFilter
import com.ralrovio.checkin.server.model.device.SearchFilters
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticRequestCreditsInfo
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse
import com.ralrovio.checkin.server.model.tradeins.DeviceGroupSummary
import com.ralrovio.checkin.server.model.tradeins.DeviceModelSummary
import com.ralrovio.checkin.server.model.tradeins.StatusGroupSummary
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.coroutines.launchIO
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo
import com.ralrovio.pdf.Pdf
import com.ralrovio.printers.Printers
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.toJavaInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The initial State comes from State's secondary constructor with only user, store, organization
 * and featureType, so every other field starts at that constructor's defaults. tradeInsRepository,
 * checkInRepository and deviceRepository are public properties, while the organization, util and
 * customer repositories are private.
 */
class TradeInsScreenModel(
    user: User,
    store: Store,
    organization: Organization,
    featureType: CheckinFeatureTypes,
    val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository,
    private val utilRepository: UtilRepository,
    private val customerRepository: CustomerRepository,
    val checkInRepository: CheckInRepository,
    val deviceRepository: DeviceRepository,
) : StateScreenModel<TradeInsScreenModel.State>(
    State(
        user = user,
        store = store,
        organization = organization,
        featureType = featureType,
    )
) {

    /**
     * Created with no replay and no extra buffer, so emit suspends until every current collector
     * has taken the event, and an event emitted while nothing collects is dropped rather than kept
     * for a later collector.
     */
    val eventsMutableFlow: MutableSharedFlow<Events> = MutableSharedFlow()
    /**
     * Read-only view of the same flow for the screen to collect; only this model and the classes
     * given the model emit into the mutable flow.
     */
    val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()

    /**
     * Guards paged list fetches: onFetchBuyBacks waits for the lock, while onFetchMoreItems uses
     * tryLock and gives up when it is held, so two page requests never run at the same time and
     * the offset cannot be advanced twice for one page.
     */
    val buybacksMutex: Mutex = Mutex()

    // Lets the helper classes beside the model (FilterLoader, SoldElseWhereJob, ...) change the
    // state, which Voyager keeps protected.
    internal fun updateState(function: (State) -> State) = mutableState.update(function)

    // Data for the trade-in screen: lists, filters, summaries, dialogs and shipping details.
    data class State(
        val loading: Boolean,
        val user: User,
        val store: Store,
        val organization: Organization,
        val featureType: CheckinFeatureTypes,
        val columns: List<TableColumn>,
        val managerColumns: List<TableColumn>,
        val buyBacks: List<BuyBack>,
        val buybackLimit: Int,
        val buybackOffset: Int,
        val totalBuybacks: Int,
        val checkedRows: List<Int>,
        val loadingSummary: Boolean,
        val buyBacksSummary: List<BuyBack>,
        val summaryDeviceModel: List<DeviceModelSummary>,
        val summaryDeviceGrading: List<DeviceGroupSummary>,
        val summaryTradeInsStatus: List<StatusGroupSummary>,
        val summaryDeviceModelColumns : List<TableColumn>,
        val summaryGradingColumns: List<TableColumn>,
        val summaryStatusColumns : List<TableColumn>,
        val showDownloadPdfDialog: Boolean,
        val showPayoutMethodDialog: Boolean,
        val customers: Map<Int, Customer>,
        val query: String,
        val clearQuery: Boolean,
        val buybackSummaryCost: Double,
        val buybackSummaryRevenue: Double,
        val buybackSummaryProfit: Double,
        val showDashboardPopup: Boolean,
        val lastEventWasAddBuyback: Boolean,
        val lastBuybackOpen: String?,
        val dateFilterSelected: DateFilter,
        val summaryDateFilterSelected: DateFilter,
        val dateFilter: DateFilter,
        val statusFilter: List<TradeinStatusModes>,
        val errorMessage: String,
        val actualDiagnosticCredits : Int,
        val showCreditsModal: Boolean,
        val diagnosticCredits: String,
        val creditValue: Double,
        val validCredits: Boolean,
        val totalCreditsValue: String,
        val diagnosticCreditsCurrency: DiagnosticCreditsCurrency,
        val allowSubmitCredits: Boolean,
        val showSucceedSubmit : Boolean,
        val adCoinsToTradeIns: String,
        val tradeInCost: Int,
        val showNotEnoughCredits: Boolean,
        val showShippingDetailsModal: Boolean,
        val shippingDetailsBuybackId: Int?,
        val shippingDetailsBuybackUuid: String?,
        val shippingDetailsTrackingNumber: String,
        val shippingDetailsNotes: String,
        val loadingShippingDetails: Boolean,
        val allowEditPayoutMethods: Boolean,
        val payoutMethods: List<PayoutMethod>,
        val allowSavePayoutMethods: Boolean,
        val showCancelModal: Boolean,
        val showSoldElseWhereModal: Boolean,
        val tradeInSelectedProcess: BuyBack?,
        val selectedDeviceStatuses : List<TradeinDeviceStatuses>,
        val selectedPaymentStatuses : List<TradeinPaymentStatus>,
        val campaignStatus : List<Boolean>,
        val campaignStatusFilter : List<Boolean>,
        val showFilterCsvPopup: Boolean,
        val wifiSettingsEnabled: Boolean,
        val wifiSsid: String,
        val wifiPassword: String,
        val wifiSettingsExist: Boolean,
        val showInputWifiAlert: Boolean,
        val wrongWifiSsidOrWifiPassword: Boolean,
    ) {
        /**
         * Every field has a default here, so State() with no arguments is a valid state. That state
         * starts with loading and loadingSummary true and wifiSettingsExist true. Default values that
         * read organization, such as the column lists, are evaluated only when a State is
         * constructed; copy() passes the current values through.
         */
        constructor(
            user: User = User(),
            store: Store = Store(),
            organization: Organization = Organization(),
            featureType: CheckinFeatureTypes = CheckinFeatureTypes.BUYBACK,
        ) : this(
            loading = true,
            user = user,
            store = store,
            organization = organization,
            featureType = featureType,
            columns = buildList {
                // These four columns (trade-in id, customer, model, grading) always come first;
                // init then appends the rest in a fixed order: carrier lock (non-manual mode
                // only), IMEI/serial, profit and ship-by or campaign or ship-by, then date and
                // status.
                add(
                    TableColumn(
                        title = MR.strings.trade_in_id.localized(),
                        width = 180.dp,
                        align = TableAlign.CENTER
                    )
                )
                // The comparison with true treats a null allowEditTradeinPricing as false, so the
                // customer column is 146 dp only when pricing editing is explicitly enabled and
                // 246 dp otherwise; init narrows the date column under the same condition.
                add(
                    TableColumn(
                        title = MR.strings.checkins_table_column_customer.localized(),
                        width = if (organization.allowEditTradeinPricing == true) 146.dp else 246.dp,
                        align = TableAlign.CENTER
                    )
                )
                add(
                    TableColumn(
                        title = MR.strings.diagnostic_testing_info_model.localized(),
                        width = 150.dp,
                        align = TableAlign.LEFT
                    )
                )
                // In MANUAL trade-in mode the grading column is 150 dp wide; in every other mode
                // it shrinks to 50 dp, and init adds a carrier lock column instead.
                add(
                    TableColumn(
                        title = MR.strings.grading.localized(),
                        width = if (organization.tradeinMode == TradeinModes.MANUAL) 150.dp else 50.dp,
                        align = TableAlign.CENTER
                    )
                )
            },
            managerColumns = buildList {
                // The manager table has thirteen columns in this fixed order; four of them (this
                // one, and the 30 dp and two 20 dp entries below) have an empty title, and only
                // some columns set an alignment.
                add(
                    TableColumn(
                        title = "",
                        width = 20.dp
                    )
                )
                add(
                    TableColumn(
                        title = MR.strings.trade_in_id.localized(),
                        width = 160.dp
                    )
                )
                add(
                    TableColumn(
                        title = AR.strings.store.localized(),
                        width = 190.dp
                    )
                )
                add(
                    TableColumn(
                        title = MR.strings.device_info.localized(),
                        width = 220.dp
                    )
                )
                add(
                    TableColumn(
                        title = MR.strings.imei.localized(),
                        width = 130.dp,
                        align = TableAlign.CENTER
                    )
                )
                add(
                    TableColumn(
                        title = "",
                        width = 30.dp
                    )
                )
                add(
                    TableColumn(
                        title = MR.strings.grade.localized(),
                        width = 80.dp,
                        align = TableAlign.LEFT
                    )
                )
                add(
                    TableColumn(
                        title = AR.strings.purchased_price.localized(),
                        width = 100.dp,
                        align = TableAlign.CENTER,
                        textAlign = TextAlign.Center
                    )
                )
                add(
                    TableColumn(
                        title = "",
                        width = 20.dp
                    )
                )
                add(
                    TableColumn(
                        title = MR.strings.date.localized(),
                        width = 180.dp
                    )
                )
                add(
                    TableColumn(
                        title = AR.strings.payment_status.localized(),
                        width = 120.dp,
                        align = TableAlign.CENTER
                    )
                )
                add(
                    TableColumn(
                        title = "",
                        width = 20.dp
                    )
                )
                add(
                    TableColumn(
                        title = AR.strings.trade_in_status.localized(),
                        width = 150.dp,
                        align = TableAlign.CENTER
                    )
                )
            },
            buyBacks = emptyList(),
            buybackLimit = 20,
            buybackOffset = 0,
            totalBuybacks = 0,
            checkedRows = emptyList(),
            loadingSummary = true,
            buyBacksSummary = emptyList(),
            summaryDeviceModel = emptyList(),
            summaryDeviceGrading = emptyList(),
            summaryTradeInsStatus = emptyList(),
            summaryDeviceModelColumns = buildList {
                // Each of the three summary tables uses two columns at 12 sp: a 140 dp label
                // column (model, grading or status) and a 120 dp centered device count.
                add(
                    TableColumn(
                        title = MR.strings.checkins_device_manual_device_model.localized(),
                        width = 140.dp,
                        fontSize = 12.sp
                    )
                )
                add(
                    TableColumn(
                        title = MR.strings.diagnostic_table_column_n_devices.localized(),
                        width = 120.dp,
                        align = TableAlign.CENTER,
                        fontSize = 12.sp
                    )
                )
            },
            summaryGradingColumns = buildList {
                add(
                    TableColumn(
                        title = MR.strings.diagnostic_table_column_grading.localized(),
                        width = 140.dp,
                        fontSize = 12.sp
                    )
                )
                add(
                    TableColumn(
                        title = MR.strings.diagnostic_table_column_n_devices.localized(),
                        width = 120.dp,
                        align = TableAlign.CENTER,
                        fontSize = 12.sp
                    )
                )
            },
            summaryStatusColumns = buildList {
                add(
                    TableColumn(
                        title = MR.strings.checkins_table_column_status.localized(),
                        width = 140.dp,
                        fontSize = 12.sp
                    )
                )
                add(
                    TableColumn(
                        title = MR.strings.diagnostic_table_column_n_devices.localized(),
                        width = 120.dp,
                        align = TableAlign.CENTER,
                        fontSize = 12.sp
                    )
                )
            },
            showDownloadPdfDialog = false,
            showPayoutMethodDialog = false,
            customers = emptyMap(),
            query = "",
            clearQuery = false,
            buybackSummaryCost = 0.0,
            buybackSummaryRevenue = 0.0,
            buybackSummaryProfit = 0.0,
            showDashboardPopup = false,
            lastEventWasAddBuyback = false,
            lastBuybackOpen = null,
            dateFilterSelected = DateFilter.YESTERDAY,
            summaryDateFilterSelected = DateFilter.YESTERDAY,
            dateFilter = DateFilter.TODAY,
            statusFilter = emptyList(),
            errorMessage = "",
            actualDiagnosticCredits = 0,
            showCreditsModal = false,
            diagnosticCredits = "",
            creditValue = DiagnosticCreditsCurrency.getCurrencyValue(currency = DiagnosticCreditsCurrency.USD),
            validCredits = false,
            totalCreditsValue = "",
            diagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
            allowSubmitCredits = false,
            showSucceedSubmit = false,
            adCoinsToTradeIns = "",
            tradeInCost = 0,
            showNotEnoughCredits = false,
            showShippingDetailsModal = false,
            shippingDetailsBuybackId = null,
            shippingDetailsBuybackUuid = null,
            shippingDetailsTrackingNumber = "",
            shippingDetailsNotes = "",
            loadingShippingDetails = false,
            allowEditPayoutMethods = false,
            payoutMethods = emptyList(),
            allowSavePayoutMethods = false,
            showCancelModal = false,
            showSoldElseWhereModal = false,
            tradeInSelectedProcess = null,
            selectedDeviceStatuses = emptyList(),
            selectedPaymentStatuses = emptyList(),
            campaignStatus = emptyList(),
            campaignStatusFilter = emptyList(),
            showFilterCsvPopup = false,
            wifiSettingsEnabled = false,
            wifiSsid = "",
            wifiPassword = "",
            wifiSettingsExist = true,
            showInputWifiAlert = false,
            wrongWifiSsidOrWifiPassword = false,
        )
    }


    /**
     * One-off messages from the model to the screen; they travel through eventsFlow and are not
     * part of State, so they are not redelivered when State changes.
     */
    sealed class Events {
        /**
         * Carries no data; emitted only by onCreateQuote.
         */
        data object OnCreateQuote : Events()
        /**
         * The id is the uuid of the trade-in that onAddBuyBack has just created and logged.
         */
        data class OnNewBuyBack(val id: String) : Events()
        /**
         * The id is the uuid of the row the user opened; onOpenBuyback records it as
         * lastBuybackOpen first.
         */
        data class OnOpenBuyBack(val id: String) : Events()
        /**
         * The type defaults to SUCCESS; each error path in this model passes ERROR or WARNING
         * explicitly.
         */
        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS
        ) : Events()
    }

    /**
     * Runs once when the model is built; a failure while reading the Wi-Fi settings only prints
     * its stack trace, so the column setup and the loaders below still run.
     */
    init {
        try {
            refreshWifiSettings()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // Carrier Lock column is only displayed when the trade-in mode is not manual
        if (organization.tradeinMode != TradeinModes.MANUAL) {
            // Each update appends to the end of the current column list, so the order of these
            // blocks fixes the final layout. Worked counts: MANUAL without pricing editing gives 4
            // + IMEI + ship-by + date + status = 8 columns; non-manual with pricing editing gives
            // 4 + carrier + IMEI + profit + ship-by + date + status = 10.
            mutableState.update {
                val col = TableColumn(
                    title = MR.strings.carrier_lock.localized(),
                    width = 146.dp,
                    align = TableAlign.CENTER
                )
                it.copy(columns = state.value.columns + listOf(col))
            }
        }

        mutableState.update {
            val col = TableColumn(
                title = AR.strings.imei_serial_number.localized(),
                width = 146.dp,
                align = TableAlign.CENTER
            )
            it.copy(columns = state.value.columns + listOf(col))
        }

        // A null allowEditTradeinPricing takes the else branch. With pricing editing the table
        // gets both profit and ship-by columns; without it, it gets a single column that is
        // campaign when the organization allows campaigns and a 120 dp ship-by column otherwise.
        if (organization.allowEditTradeinPricing == true) {
            mutableState.update {
                val columns = listOf(
                    TableColumn(
                        title = MR.strings.buyback_summary_profit.localized(),
                        width = 100.dp,
                        align = TableAlign.CENTER
                    ),
                    TableColumn(
                        title = MR.strings.ship_by_for_guaranteed_pricing.localized(),
                        width = 150.dp,
                        align = TableAlign.CENTER,
                        textAlign = TextAlign.Center
                    )
                )
                it.copy(columns = state.value.columns + columns)
            }
        } else {
            mutableState.update {
                val col = if (state.value.organization.allowCampaigns) TableColumn(
                    title = AR.strings.campaign.localized(),
                    width = 110.dp,
                    align = TableAlign.CENTER,
                    textAlign = TextAlign.Center,
                ) else TableColumn(
                    title = MR.strings.ship_by_for_guaranteed_pricing.localized(),
                    width = 120.dp,
                    align = TableAlign.CENTER,
                    textAlign = TextAlign.Center,
                )

                it.copy(columns = state.value.columns + listOf(col))
            }
        }


        // Date and status always close the list; the date column is 160 dp with pricing editing
        // and 220 dp without, in step with the customer column width chosen in State.
        mutableState.update {
            val columns = listOf(
                TableColumn(
                    title = MR.strings.trade_in_date.localized(),
                    width = if(organization.allowEditTradeinPricing == true) 160.dp else 220.dp,
                    align = TableAlign.CENTER
                ),
                TableColumn(
                    title = MR.strings.checkins_table_column_status.localized(),
                    width = 146.dp,
                    align = TableAlign.CENTER
                ),
            )
            it.copy(columns = state.value.columns + columns)
        }

        // The trade-in cost and the first list load (with the saved table filters) start here.
        screenModelScope.launchDefault { TradeInsSettingsLoader(this@TradeInsScreenModel).load() }
        screenModelScope.launchDefault { FilterLoader(this@TradeInsScreenModel).load() }
    }

    /**
     * getBuyBacks appends each fetched page to buyBacks, so the list must be emptied and the
     * offset set back to 0 first; otherwise the first page would be added again after the rows
     * already shown.
     */
    fun onReFetchBuybacks() {
        mutableState.update {
            it.copy(
                buybackLimit = 20,
                buybackOffset = 0,
                buyBacks = listOf()
            )
        }

        onFetchBuyBacks()
    }


    /**
     * Waits for buybacksMutex instead of skipping, so a fetch requested by a filter or search
     * change still runs after any page load in progress finishes.
     */
    private fun onFetchBuyBacks() {
        screenModelScope.launchDefault {
            buybacksMutex.withLock {
                getBuyBacks()
            }
        }
    }

    // Reloads the last opened buy back and replaces it in the list of buy backs.
    fun onFetchOpenedBuyBack() {
        // Does nothing when no trade-in was opened or when the reload returns null. If the opened
        // row is no longer in the loaded list, the map leaves the list unchanged.
        screenModelScope.launchDefault {
            val uuid = state.value.lastBuybackOpen ?: return@launchDefault
            val buyback = tradeInsRepository.getBuyBack(uuid) ?: return@launchDefault

            mutableState.update { currentState ->
                currentState.copy(
                    buyBacks = currentState.buyBacks.map {
                        if (it.uuid == uuid) buyback else it
                    }
                )
            }
        }
    }

    /**
     * Loads one page at the current offset and limit, appends its rows and fetches any customers
     * not yet cached. State is read once into a snapshot, so edits made while the request is in
     * flight do not change it. It returns false only when the list request yields null, after
     * clearing loading and emitting an error; callers holding buybacksMutex rely on this to decide
     * whether to undo an offset change.
     */
    internal suspend fun getBuyBacks(): Boolean {
        val state = state.value
        // A "BB-" prefix is stripped; a query made only of one or two 'b's searches for everything
        val query = when {
            // Examples: "bb-1a2f" becomes "1a2f"; "b", "B" or "bB" become an empty query that
            // matches everything; "bbb" is longer than two characters and is sent unchanged.
            state.query.trim().startsWith("BB-", ignoreCase = true) ->
                state.query.trim().substring(3)
            state.query.trim().length <= 2 && state.query.trim().all { it.equals('b', ignoreCase = true) } ->
                ""
            else ->
                state.query.trim()
        }
        // The manager branch searches the whole organization with the device and payment status
        // filters, and an empty status filter is sent as the names of every status. The store
        // branch sends null instead of an empty status or campaign filter.
        val buyBacks = when (state.featureType) {
            CheckinFeatureTypes.BUYBACK_MANAGER -> {
                tradeInsRepository.getTradeInsByOrganizationId(
                    query,
                    state.organization.id,
                    emptyList(),
                    state.selectedDeviceStatuses,
                    state.selectedPaymentStatuses,
                    state.statusFilter.ifEmpty { TradeinStatusModes.entries }.map { it.name },
                    state.dateFilterSelected.startDate,
                    state.dateFilterSelected.endDate,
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
        if (buyBacks == null) {
            mutableState.update { it.copy(loading = false) }
            eventsMutableFlow.emit(
                Events.Notification(
                    MR.strings.unexpected_error.localized(),
                    MR.strings.error_loading_tradeins.localized(),
                    NotificationType.ERROR,
                ),
            )
            return false
        }
        // The total is stored even when the page is empty, so the screen's count stays in step
        // with the server after filtering down to nothing.
        mutableState.update { it.copy(totalBuybacks = buyBacks.total) }
        // An empty page adds no rows and makes no customer request.
        buyBacks.buybacks.takeIf { it.isNotEmpty() }?.let { newBuyBacks ->
            val missingCustomers = newBuyBacks.map { it.customerId }.distinct().minus(state.customers.keys)
            val customers = if (missingCustomers.isNotEmpty()) {
                // A failed customer request still lets the page rows be appended; their customers
                // simply stay missing from the map after the error notification.
                when (val result = customerRepository.get(missingCustomers)) {
                    is CustomersResult.Error -> {
                        eventsMutableFlow.emit(
                            Events.Notification(
                                MR.strings.unexpected_error.localized(),
                                MR.strings.error_loading_customers.localized(),
                                NotificationType.ERROR,
                            ),
                        )
                        emptyList()
                    }
                    is CustomersResult.Success -> result.customers
                }
            } else {
                emptyList()
            }
            // Rows are appended to the list in the current state rather than the snapshot, and
            // customers are merged by id, with newly fetched entries replacing cached ones that
            // have the same id.
            mutableState.update {
                it.copy(
                    buyBacks = it.buyBacks + newBuyBacks,
                    customers = it.customers + customers.associateBy { customer -> customer.id },
                )
            }
        }
        // The loading flag is cleared here on the success path.
        mutableState.update { it.copy(loading = false) }
        return true
    }

    /**
     * Advances the buyback page offset and fetches the next page.
     * Skipped while another fetch holds the lock; the offset is restored if the fetch fails.
     */
    fun onFetchMoreItems() {
        screenModelScope.launchDefault {
            // tryLock returns false at once when a fetch already holds the lock, so this request
            // is dropped, not queued.
            if (buybacksMutex.tryLock()) {
                try {
                    // Example: offset 20 and limit 20 request rows from 40; if that fetch fails,
                    // the offset goes back to 20, so the next scroll asks for the same page again.
                    val previousOffset = state.value.buybackOffset
                    mutableState.update {
                        it.copy(
                            buybackOffset = previousOffset + state.value.buybackLimit,
                        )
                    }
                    val isSuccess = getBuyBacks()
                    if (!isSuccess) {
                        mutableState.update {
                            it.copy(
                                buybackOffset = previousOffset,
                            )
                        }
                    }
                } finally {
                    // Releasing in finally keeps the mutex from staying locked if getBuyBacks
                    // throws, which would otherwise block every later fetch.
                    buybacksMutex.unlock()
                }
            }
        }
    }

    fun onOpenBuyback(buyback: BuyBack) {
        screenModelScope.launchDefault {
            mutableState.update {
                it.copy(
                    lastBuybackOpen = buyback.uuid
                )
            }
            // The selection is stored before the event is emitted, so the screen can refresh this
            // row when it shows again.
            eventsMutableFlow.emit(TradeInsScreenModel.Events.OnOpenBuyBack(buyback.uuid))
        }
    }

    // region Shipping Details Modal Actions
    /**
     * Opens the shipping details modal for the specified buyback.
     * @param buybackId The ID of the buyback to open shipping details for.
     */
    private fun openShippingDetailsModal(buybackUuid: String, buybackId: Int) {
        // Both the numeric id and the uuid are stored because submitShippingDetails needs the uuid
        // for the status change and the id for the activity feed entry.
        mutableState.update {
            it.copy(
                showShippingDetailsModal = true,
                shippingDetailsBuybackId = buybackId,
                shippingDetailsBuybackUuid = buybackUuid
            )
        }
    }

    /**
     * Closes the shipping details modal and clears the form data.
     */
    fun closeShippingDetailsModal() {
        // Puts every shipping field back to its initial value; submitShippingDetails also calls
        // this after a successful save.
        mutableState.update {
            it.copy(
                showShippingDetailsModal = false,
                shippingDetailsBuybackId = null,
                shippingDetailsBuybackUuid = null,
                shippingDetailsTrackingNumber = "",
                shippingDetailsNotes = "",
                loadingShippingDetails = false
            )
        }
    }

    /**
     * Updates the tracking number in the shipping details form.
     * @param trackingNumber The new tracking number.
     */
    fun updateTrackingNumber(trackingNumber: String) {
        mutableState.update {
            it.copy(shippingDetailsTrackingNumber = trackingNumber)
        }
    }

    /**
     * Updates the notes in the shipping details form.
     * @param notes The new notes.
     */
    fun updateNotes(notes: String) {
        mutableState.update {
            it.copy(shippingDetailsNotes = notes)
        }
    }

    //endregion

    fun submitShippingDetails() {
        // All four shipping fields must be present and non-empty; otherwise only a missing-info
        // notification is emitted and the loading flag is not touched.
        screenModelScope.launchIO {
            if (state.value.shippingDetailsBuybackUuid != null &&
                state.value.shippingDetailsBuybackId != null &&
                state.value.shippingDetailsTrackingNumber.isNotEmpty() &&
                state.value.shippingDetailsNotes.isNotEmpty()
            ) {
                mutableState.update { it.copy(loadingShippingDetails = true) }
                try {
                    // The trade-in is reloaded so its current status can be logged as the old
                    // status. If the reload returns null, nothing is saved, the modal stays open
                    // and no message is shown.
                    tradeInsRepository.getBuyBack(state.value.shippingDetailsBuybackUuid!!)
                        ?.run {
                            // Because the modal is open at this point, onUpdateBuybackStatus
                            // performs the SHIPPED change instead of reopening the modal; it
                            // starts its own coroutine, so this call does not wait for the update.
                            onUpdateBuybackStatus(
                                buybackUuid = state.value.shippingDetailsBuybackUuid!!,
                                oldStatus = status,
                                status = TradeinStatusModes.SHIPPED,
                                buybackId = state.value.shippingDetailsBuybackId!!
                            )
                            // The activity entry is written before the modal is closed because
                            // closeShippingDetailsModal clears the tracking number and notes that
                            // the entry reads from state.
                            createActivityFeedShippingDetails()
                            closeShippingDetailsModal()
                        }
                } catch (e: Throwable) {
                    // Only failures from this coroutine reach here; errors inside the coroutine
                    // started by onUpdateBuybackStatus are reported there.
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.failed_save_shipping.localized(),
                            NotificationType.ERROR
                        )
                    )
                } finally {
                    // Clears the spinner on every path, including after a failure.
                    mutableState.update { it.copy(loadingShippingDetails = false) }
                }
            } else eventsMutableFlow.emit(
                Events.Notification(
                    MR.strings.missing_info.localized(),
                    MR.strings.all_fields_required.localized(),
                    NotificationType.ERROR
                )
            )
        }
    }

    /**
     * Checks the same four conditions again because it reads the shipping fields from state at
     * call time; if any is missing, no entry is written.
     */
    private suspend fun createActivityFeedShippingDetails() {
        if (state.value.shippingDetailsBuybackUuid != null &&
            state.value.shippingDetailsBuybackId != null &&
            state.value.shippingDetailsTrackingNumber.isNotEmpty() &&
            state.value.shippingDetailsNotes.isNotEmpty()
        ) {
            tradeInsRepository.createBuyBackActivityFeed(
                state.value.shippingDetailsBuybackId!!,
                BuyBackActivityFeedItem.ShippingDetails(
                    trackingNumber = state.value.shippingDetailsTrackingNumber,
                    notes = state.value.shippingDetailsNotes,
                    storeId = state.value.store.id,
                ),
                state.value.user.id,
                state.value.store.id
            )
        }
    }
    /**
     * Changing to SHIPPED is two-step: while the shipping modal is closed, this only opens it and
     * returns, and submitShippingDetails later calls back with the modal open to do the real
     * update. Every other status is updated at once.
     */
    fun onUpdateBuybackStatus(
        buybackUuid: String,
        oldStatus: TradeinStatusModes,
        status: TradeinStatusModes,
        buybackId: Int
    ) {
        if (status == TradeinStatusModes.SHIPPED && !state.value.showShippingDetailsModal) {
            openShippingDetailsModal(buybackUuid, buybackId)
            return
        }
        launchIO(screenModelScope) {
            // Order: update the status, reload the trade-in, write a StatusLog entry with the old
            // and new status names and colors, then replace the row. A null from the update or the
            // reload emits an error and stops before anything is logged.
            val updatedBuyback = tradeInsRepository.updateBuyBackStatus(
                buybackUuid,
                status
            )
            if (updatedBuyback == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.failed_update_status.localized(),
                        type = NotificationType.ERROR
                    )
                )
                return@launchIO
            }

            val buyback = tradeInsRepository.getBuyBack(buybackUuid)
            if (buyback == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.error_loading_tradeins.localized(),
                        type = NotificationType.ERROR
                    )
                )
                return@launchIO
            }

            val activityFeedItem = BuyBackActivityFeedItem.StatusLog(
                oldStatus.name,
                oldStatus.getColor(),
                status.name,
                status.getColor(),
                buyback.storeId
            )

            tradeInsRepository.createBuyBackActivityFeed(
                buyback.id,
                activityFeedItem,
                state.value.user.id,
                buyback.storeId
            )

            // The row is replaced by uuid with the reloaded trade-in; if it is not in the loaded
            // list, the list stays unchanged.
            mutableState.update {
                it.copy(
                    buyBacks = it.buyBacks.map { bb ->
                        if (bb.uuid == buybackUuid) {
                            buyback
                        } else {
                            bb
                        }
                    }
                )
            }
        }
    }

    /**
     * Toggles the row id in checkedRows. New ids are appended, so checkedRows keeps the click
     * order, and getBuybacksSelected follows that order when printing or downloading.
     */
    fun onCheck(row: BuyBack) {
        mutableState.update { state ->
            state.copy(
                checkedRows = if (state.checkedRows.contains(row.id)) {
                    state.checkedRows - row.id
                } else {
                    state.checkedRows + row.id
                }
            )
        }
    }

    /**
     * A new trade-in is created only after the credit check passes. An error response shows the
     * server message, or an empty message when it has none.
     */
    fun onAddBuyBack() {
        launchDefault(screenModelScope) {
            val credits = organizationRepository.findDiagnosticCredits(
                state.value.store.verifiedId(),
                state.value.store.organizationId
            )
            when (credits) {
                is DiagnosticCreditsResponse.Error -> {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            credits.data?.message ?: "",
                            NotificationType.ERROR
                        )
                    )
                    return@launchDefault
                }

                is DiagnosticCreditsResponse.Success -> {
                    // Not enough credits to cover a trade-in: show the warning instead of creating one
                    if (credits.diagnosticCredits < state.value.tradeInCost) {
                        // Example: 4 credits with a tradeInCost of 5 shows the warning and creates
                        // nothing; 5 credits against a cost of 5 passes, because only a strictly
                        // lower balance is refused.
                        mutableState.update {
                            it.copy(showNotEnoughCredits = true)
                        }
                        return@launchDefault
                    }

                    mutableState.update {
                        it.copy(actualDiagnosticCredits = credits.diagnosticCredits)
                    }
                }
            }
            // A null response from creating the empty trade-in emits an error, and no activity
            // entry or navigation event follows.
            val response = tradeInsRepository.createEmptyBuyback(state.value.store.id)
            if (response == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.failed_add_trade_in.localized(),
                        NotificationType.ERROR
                    )
                )
                return@launchDefault
            }
            // Logs the new trade-in before flagging lastEventWasAddBuyback and announcing its uuid.
            createActivityFeedNewBuyback(response.uuid)
            mutableState.update { it.copy(lastEventWasAddBuyback = true) }
            eventsMutableFlow.emit(Events.OnNewBuyBack(response.uuid))
        }
    }


    /**
     * Loads every trade-in in the date range, across the organization in manager mode or for the
     * store otherwise, keeps those with a status that are not cancelled, and works out totals and
     * the three breakdowns.
     */
    private fun getBuyBacksSummary(from: Instant, until: Instant) {
        screenModelScope.launchDefault {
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
                !it.status.isStatusless() && it.status != TradeinStatusModes.CANCELLED
            }

            var cost: Double = 0.0
            var revenue: Double = 0.0
            var net: Double = 0.0

            // The breakdowns are rebuilt when the list is not null and either has rows or the main
            // list is still loading. When the result is empty after loading, the totals stay at
            // zero and the model, grading and status breakdowns keep their previous values.
            if (buyBacks != null && (state.value.loading || buyBacks.isNotEmpty())) {
                // Example: costs 100 and 150 with guaranteed prices 180 and 200 give cost 250,
                // revenue 380 and profit 130.
                cost = buyBacks.sumOf { it.cost }
                revenue = buyBacks.sumOf { it.guaranteedPrice }
                net = revenue - cost

                // buyBacksSummary is stored first because summaryDeviceModel and
                // summaryTradeinsStatus read it from state; summaryDeviceGrading gets the list as
                // an argument instead.
                mutableState.update {
                    it.copy(
                        buyBacksSummary = buyBacks
                    )
                }

                summaryDeviceModel()

                summaryDeviceGrading(
                    buybacks = buyBacks
                )

                summaryTradeinsStatus()
            }

            // This final write always happens: a null result leaves an empty summary and zero
            // totals, and an empty result after loading writes zeros as well.
            mutableState.update {
                it.copy(
                    buyBacksSummary = buyBacks.orEmpty(),

                    buybackSummaryCost = cost,
                    buybackSummaryRevenue = revenue,
                    buybackSummaryProfit = net,
                )
            }
        }
    }

    /**
     * Emits in a coroutine because emit suspends until collectors have received the event.
     */
    fun onCreateQuote() {
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(Events.OnCreateQuote)
        }
    }

    /**
     * The query is read before clearQuery is set, so ResetFiltersDelayJob receives the text that
     * was in effect when the reset was asked for.
     */
    fun onResetFilters() {
        val query = state.value.query

        mutableState.update {
            it.copy(
                clearQuery = true
            )
        }

        screenModelScope.launchDefault {
            ResetFiltersDelayJob(
                query = query,
                model = this@TradeInsScreenModel
            ).run()
        }
    }

    /**
     * Prints labels for the checked rows that are still in the loaded list, in the order they were
     * checked.
     */
    fun onPrintLabels() {
        printLabels(getBuybacksSelected())
    }

    /**
     * Only opens the dialog; the files are written later by onDownloadPdf with the chosen path.
     */
    fun onDownload() {
        toggleDownloadPdfDialog(true)
    }

    fun onPaymentMethods(value: Boolean) {
        mutableState.update {
            it.copy(
                showPayoutMethodDialog = value
            )
        }
    }

    /**
     * Stores the query, resets paging and clears the checked rows, but starts no fetch itself.
     */
    fun onSearch(query: String) {
        mutableState.update {
            it.copy(
                buyBacks = emptyList(),
                buybackLimit = 20,
                buybackOffset = 0,
                query = query,
                clearQuery = false,
                checkedRows = emptyList()
            )
        }
    }

    /**
     * Clears the selection when every loaded row is already checked, which is also the case for an
     * empty list; otherwise it checks every loaded row, and checked ids that are no longer loaded
     * are dropped.
     */
    fun onCheckAll() {
        screenModelScope.launchDefault {
            val currentState = state.value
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

    private fun summaryDeviceModel() {
        // The loader writes its result into this reference; it starts as an empty list, so if
        // nothing is written every model gets sort order 0.
        val deviceModelsRef = Ref.ObjectRef<List<DeviceModel>>().apply { element = emptyList() }
        // runBlocking holds the current thread until the device models are loaded, so the grouping
        // below always sees the loader's result.
        runBlocking { loadAppleDeviceModels(deviceRepository, deviceModelsRef) }
        val deviceModels = deviceModelsRef.element
        // Rows are grouped by the exact model string, while the sort order lookup compares names
        // in lowercase. Example: "Pixel 7" with no match gets 0 and sorts before a matched model
        // with order 30; equal orders fall back to the model name.
        val batchDevicesModel = mutableState.value.buyBacksSummary.groupBy { it.deviceModel }
        //compare devicemodel in lowercase
        val devicesModel = batchDevicesModel.map { buyBack ->
            DeviceModelSummary(
                model = buyBack.key,
                manufacturer = buyBack.value.first().deviceManufacturer,
                count = buyBack.value.size,
                sortOrder = deviceModels.firstOrNull { it.name.lowercase() == buyBack.key.lowercase() }?.sortOrder
                    ?: 0
            )
        }.sortedWith(compareBy({ it.sortOrder }, { it.model })) //order by sortOrder, model
        mutableState.update { state ->
            state.copy(
                summaryDeviceModel = devicesModel,
            )
        }
    }

    /**
     * Builds one row per grade of the organization's grading set, so grades with no trade-ins
     * appear with count 0, and trade-ins whose grade is outside that set are not counted. Rows are
     * sorted by their description text.
     */
    private fun summaryDeviceGrading(buybacks: List<BuyBack>) {
        // Used as an expression over the grading mode, so a new mode needs its own branch here
        // before this compiles.
        val buybacksGrade = when (state.value.organization.tradeinGradingMode) {
            TradeinGradingModes.STANDARD -> {
                // STANDARD mode keeps only the grades without plus or minus and leaves out
                // NOT_WORKING.
                TradeinGradingTypes.entries.filter { it != TradeinGradingTypes.A_PLUS && it != TradeinGradingTypes.A_MINUS && it != TradeinGradingTypes.B_PLUS && it != TradeinGradingTypes.B_MINUS && it != TradeinGradingTypes.C_PLUS && it != TradeinGradingTypes.C_MINUS && it != TradeinGradingTypes.NOT_WORKING }
                    .map { grade ->
                        DeviceGroupSummary(
                            description = grade.getDescription(state.value.organization.tradeinGradingMode), count = buybacks.filter {
                                it.grade == grade
                            }.size
                        )
                    }
            }

            // CMR and ECO modes keep only the plus and minus grades and NOT_WORKING, and
            // NOT_WORKING is shown with a fixed label instead of its description.
            TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> {
                TradeinGradingTypes.entries.filter { it == TradeinGradingTypes.A_PLUS || it == TradeinGradingTypes.A_MINUS || it == TradeinGradingTypes.B_PLUS || it == TradeinGradingTypes.B_MINUS || it == TradeinGradingTypes.C_PLUS || it == TradeinGradingTypes.C_MINUS || it == TradeinGradingTypes.NOT_WORKING }
                    .map { grade ->
                        DeviceGroupSummary(
                            description = if (grade == TradeinGradingTypes.NOT_WORKING) "DANNI" else grade.getDescription(state.value.organization.tradeinGradingMode), count = buybacks.filter {
                                it.grade == grade
                            }.size
                        )
                    }
            }
        }
        mutableState.update { state ->
            state.copy(
                summaryDeviceGrading = buybacksGrade.sortedBy { it.description }
            )
        }
    }


    /**
     * Each status row's percentage is its share of all summary rows; for example 3 of 12 gives
     * 25.0. An empty summary has no groups, so the division by zero is never reached.
     */
    private fun summaryTradeinsStatus() {
        val totalSummary = mutableState.value.buyBacksSummary.size
        val tradeinsStatus = mutableState.value.buyBacksSummary.groupBy { it.status }
        val summaryTradeInsStatus = tradeinsStatus.map {
            StatusGroupSummary(
                status = it.key,
                count = it.value.size,
                percentage = it.value.size * 100.0 / totalSummary
            )
        }
        mutableState.update { state ->
            state.copy(
                summaryTradeInsStatus = summaryTradeInsStatus.sortedBy {
                    // Rows follow the order given by getOrder, not their counts.
                    it.status.getOrder() //order by status order
                }
            )
        }
    }

    /**
     * Writes a PDF for each checked row that is still loaded, into the chosen destination.
     */
    fun onDownloadPdf(destinationPath: String) {
        downloadPdf(getBuybacksSelected(), destinationPath)
    }

    /**
     * Follows checkedRows order and silently skips ids that are no longer in the loaded list, for
     * example after a new search emptied it.
     */
    private fun getBuybacksSelected(): List<BuyBack> {
        return mutableState.value.checkedRows.mapNotNull { id ->
            mutableState.value.buyBacks.firstOrNull() {
                it.id == id
            }
        }
    }

    /**
     * Collects the customer, device test, payment transaction, settings, signatures, contract
     * texts, checks and fiscal code, then writes one trade-in PDF. When the test is neither iOS
     * nor Android, or is missing, no file is written and no error is raised. Without a path the
     * file goes to the temp folder, named after the uppercased uuid.
     */
    internal suspend fun createBuybackPdf(
        buyback: BuyBack,
        pdfPath: String? = null,
    ) {
        var isTablet = false
        // Stores in Italy get a day-month-year date; every other country, or a store with no
        // country, uses the basic format.
        val formattedDate =
            if (state.value.store.country?.code == "IT") {
                formatDayMonthYear(buyback.createdAt)
            } else {
                formatBasic(buyback.createdAt)
            }


        // On failure this yields a placeholder customer after an error notification, so the PDF is
        // still produced.
        val customer = getCustomer(buyback.customerId)


        val test = tradeInsRepository.getTradeInTest(
            state.value.store.id,
            buyback.testId,
            buyback.id
        )
        // iOS enclosure colors have underscores turned into spaces, so "A_B" becomes "A B";
        // Android info is used as stored.
        val device = when (test) {
            is DeviceTest.IOS -> {
                test.deviceBasicInfo.copy(enclosureColor = test.deviceBasicInfo.enclosureColor?.replace("_", " "))
            }

            is DeviceTest.Android -> {
                test.deviceBasicInfo
            }

            else -> null
        }
        // Returns null when there is no transaction, which leaves both transaction fields of the
        // PDF empty.
        val transaction = getTradeinTransaction(buyback.id)

        // Stores without a country are treated as "US" when the settings are looked up.
        val settings = tradeInsRepository.getTradeInSettings(
            organizationId = state.value.organization.id,
            country = state.value.store.country?.code ?: "US"
        )
        // The test is fetched a second time here, using the trade-in's own store id; a TABLET
        // device type switches the label to "IMEI/SN".
        if (tradeInsRepository.getTradeInTest(
                buyback.storeId,
                buyback.testId,
                buyback.id
            )?.deviceType == DeviceTypes.TABLET
        ) {
            isTablet = true
        }

        device?.let {
            // The template is chosen by a fixed organization uuid first, then by one organization
            // name compared trimmed and in lowercase, and falls back to the general template. The
            // signature files, contract texts and check lists are only fetched inside this block,
            // so no test means none of those calls are made.
            val data = PrintBuybackModel(
                id = buyback.uuid.uppercase(),
                pricingDate = formattedDate,
                grade = buyback.grade,
                cost = buyback.cost,
                customer = customer,
                store = state.value.store,
                basicInfo = device,
                customerSignatureFile = getContractSignatureFile(buyback.uuid),
                customerSignatureBase64 = buyback.contract?.signature ?: "",
                commitmentSignature = getTermsSignatureFile(buyback.uuid),
                contractHTML = getContractHtml(),
                contractHTMLParsed = getTermsHtml(),
                checkedInputs = getTradeinCheckedInputs(buyback.id),
                uncheckedInputs = getTradeinUncheckedInputs(buyback.id),
                carrierStatus = buyback.carrierStatus,
                templateName = if (state.value.organization.uuid == "7da10993-f911-406a-bb2f-721ef7fd52aa") {
                    "Trade-In-Template-Smartphone-Cash.pdf"
                } else if (state.value.organization.name.lowercase().trim() == "clever mobile recycling") {
                    "Trade-In-Template-Clever-Mobile-Recycling.pdf"
                } else {
                    "Trade-In-Template.pdf"
                },
                fiscalCode = getTradeinFiscalCode(buyback.id),
                transactionType = transaction?.type,
                transactionAdditionalDetails = transaction?.additionalDetails,
                tradeinGradingMode = state.value.organization.tradeinGradingMode,
                useAdcentralServices = settings?.useAdcentralServices ?: false,
                vendorAddress = buyback.vendorAddress,
                imeiLabel = if (isTablet) "IMEI/SN" else "IMEI"
            )
            // An explicit path wins; printPdfs passes one built from the uuid as is, while the
            // default path uses the uppercased id.
            Pdf.createBuybackPDF(pdfPath ?: "${Resources.temp}/Trade-In-${data.id}.pdf", data)
        }
    }


    /**
     * Runs DownloadPdfJob in its own coroutine, so the caller returns before any file is written.
     */
    private fun downloadPdf(buybacks: List<BuyBack>, destinationPath: String) {
        screenModelScope.launchDefault {
            DownloadPdfJob(buybacks, this@TradeInsScreenModel, destinationPath).run()
        }
    }

    /**
     * Opens or closes the download dialog; onDownload only ever opens it.
     */
    fun toggleDownloadPdfDialog(show: Boolean) {
        mutableState.update {
            it.copy(showDownloadPdfDialog = show)
        }
    }

    /**
     * Prints one label per trade-in on the default LABEL printer, which must also be found and
     * report itself connected.
     */
    private fun printLabels(buybacks: List<BuyBack>) {
        screenModelScope.launchDefault {
            // Only the first printer marked both LABEL and default is used; with none, a warning
            // is shown and nothing prints.
            val printers = utilRepository.getPrinterSettings()
            val printer = printers.firstOrNull { it.type == PrinterType.LABEL && it.default }

            // Settings are fetched before the printer check, so they are requested even when
            // printing ends early.
            val settings = tradeInsRepository.getTradeInSettings(
                state.value.organization.id,
                state.value.store.country?.code ?: "US"
            )

            if (printer == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.printing_cannot_completed.localized(),
                        NotificationType.WARNING
                    )
                )
            } else {
                // The saved printer is matched by id against the printers found now; a missing or
                // disconnected one gives a warning and no labels.
                val foundPrinters = Printers.lookPrinters()
                val device = foundPrinters.firstOrNull { it.id == printer.id }
                if (device == null || !device.connected) {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.make_sure_printer_connected.localized(),
                            NotificationType.WARNING
                        )
                    )
                } else {
                    // Each trade-in is handled on its own: a failure shows an error for that label
                    // and the loop moves on to the next one.
                    buybacks.forEach { buyback ->
                        try {
                            // Formatted in the system time zone, month first, in 12-hour time with
                            // an AM/PM marker.
                            val formattedDate = buyback.createdAt
                                .toJavaInstant()
                                .atZone(ZoneId.systemDefault())
                                .format(DateTimeFormatter.ofPattern("MM/dd/yyyy. hh:mm a"))
                            // A null or unknown test result still prints a label, with empty
                            // device info and empty test statuses.
                            val testResult = getLastTestResponse(buyback.testId)
                            val data = PrintBuybackModel(
                                id = buyback.uuid.uppercase(),
                                pricingDate = formattedDate,
                                grade = buyback.grade,
                                cost = buyback.cost,
                                store = state.value.store,
                                basicInfo = when (testResult) {
                                    is DeviceTest.Android -> {
                                        testResult.deviceBasicInfo
                                    }
                                    is DeviceTest.IOS -> {
                                        testResult.deviceBasicInfo.copy(
                                            enclosureColor = testResult.deviceBasicInfo.enclosureColor?.replace("_", " ")
                                        )
                                    }
                                    else -> {
                                        DeviceBasicInfo()
                                    }
                                },
                                testResults = getResultStatus(testResult, buyback),
                                createdAt = buyback.createdAt,
                                guaranteedPriceUntil = buyback.guaranteedPriceUntil,
                                accountNumber = "",
                                carrierStatus = buyback.carrierStatus,
                                tradeinGradingMode = state.value.organization.tradeinGradingMode,
                                useAdcentralServices = settings?.useAdcentralServices ?: false,
                                imeiStatus = buyback.imeiStatus
                            )
                            // The path is built from the uppercased uuid. The label builders
                            // receive only the data and the printer, and printPDF is then given
                            // this path.
                            val file = "${Resources.temp}/Trade-In-Label-${data.id}.pdf"
                            // Paper sizes other than the three label sizes create no label, yet
                            // printPDF below still runs with the same path.
                            when (printer.paperSize) {
                                PrinterPaperSize.LABEL_59MM -> {
                                    Pdf.createBuybackLabel59mm(
                                        buyback = data,
                                        printer = printer
                                    )
                                }
                                PrinterPaperSize.LABEL_29MM -> {
                                    Pdf.createBuybackLabel29mm(
                                        buyback = data,
                                        printer = printer
                                    )
                                }
                                PrinterPaperSize.LABEL_19MM -> {
                                    Pdf.createBuybackLabel19mm(
                                        buyback = data,
                                        printer = printer
                                    )
                                }
                                else -> {}
                            }
                            Printers.printPDF(file, printer)
                        } catch (e: Throwable) {
                            eventsMutableFlow.emit(
                                Events.Notification(
                                    MR.strings.unexpected_error.localized(),
                                    MR.strings.buyback_label_error_printing_trade_in_label.localized(),
                                    NotificationType.ERROR
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Prints the dashboard summary on the default PDF printer; unlike labels, the printer only has
     * to be found, not connected.
     */
    fun onSummaryPrint() {
        screenModelScope.launchDefault {
            val printers = utilRepository.getPrinterSettings()
            // The first printer marked both PDF and default is used; with none, a warning is shown
            // and the coroutine ends.
            val printer = printers.firstOrNull { it.type == PrinterType.PDF && it.default }
            if (printer == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.printing_cannot_completed.localized(),
                        NotificationType.WARNING
                    )
                )
                return@launchDefault
            }
            val foundPrinters = Printers.lookPrinters()
            val device = foundPrinters.firstOrNull { it.id == printer.id }
            if (device != null) {
                runCatching {
                    // The TODAY filter prints a single date; every other filter prints "start -
                    // end".
                    val formattedDate = if (state.value.summaryDateFilterSelected.id == SearchFilters.TODAY) {
                        state.value.summaryDateFilterSelected.startDate.formatSuffixShort()
                    } else {
                        "${state.value.summaryDateFilterSelected.startDate.formatSuffixShort()} - ${state.value.summaryDateFilterSelected.endDate.formatSuffixShort()}"
                    }
                    // The totals and breakdowns come from state as they stand, so they match what
                    // the dashboard last loaded.
                    val data = PrintBuybackSummaryModel(
                        formattedDate,
                        state.value.buyBacksSummary.size,
                        state.value.buybackSummaryCost,
                        state.value.buybackSummaryRevenue,
                        state.value.buybackSummaryProfit,
                        state.value.summaryDeviceModel,
                        state.value.summaryDeviceGrading,
                        store = state.value.store,
                        summaryTradeInsStatus = state.value.summaryTradeInsStatus
                    )
                    val path = Resources.temp + "/Trade-Ins-Summary-Report.pdf"
                    Pdf.createBuybackSummary(data, printer)
                    Printers.printPDF(path, printer, true, true)
                }.onFailure { e ->
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.error_printing_trade_in_summary.localized() + e.message,
                            NotificationType.ERROR
                        )
                    )
                }
            } else {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.make_sure_printer_connected.localized(),
                        NotificationType.WARNING
                    )
                )
            }
        }
    }

    /**
     * Opening starts the summary fetch in the background and shows the popup at once, so it can
     * appear before the numbers arrive.
     */
    fun togglePopup(open: Boolean) {
        if (open) {
            // Uses the summary date filter, not the list filter, so the dashboard and the table
            // can cover different ranges.
            getBuyBacksSummary(
                state.value.summaryDateFilterSelected.startDate,
                state.value.summaryDateFilterSelected.endDate
            )
            mutableState.update { currentState ->
                currentState.copy(
                    showDashboardPopup = true,
                )
            }
        } else {
            // Closing the popup resets the loaded summary and its totals
            mutableState.update { currentState ->
                currentState.copy(
                    loadingSummary = false,
                    buyBacksSummary = emptyList(),
                    buybackSummaryCost = 0.0,
                    buybackSummaryRevenue = 0.0,
                    buybackSummaryProfit = 0.0,
                    showDashboardPopup = false,
                )
            }
        }
    }

    /**
     * Returns the loaded customer, or after an error notification a placeholder customer with id
     * 0, so callers always get a Customer.
     */
    private suspend fun getCustomer(customerId: Int): Customer {
        return customerRepository.get(customerId).let { result ->
            when (result) {
                is CustomerResult.Success -> result.customer
                else -> {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.failed_load_customer.localized(),
                            NotificationType.ERROR
                        )
                    )
                    Customer(
                        id = 0,
                        defaultAddress = 0,
                        email = "",
                        firstName = "1",
                        lastName = ""
                    )
                }
            }
        }
    }

    /**
     * Returns null when the repository has no test for the id.
     */
    private suspend fun getLastTestResponse(testId: Int): DeviceTest? =
        tradeInsRepository.findDeviceTest(testId)

    /**
     * Maps the test result to display statuses; the external diagnostics are cast to the subtype
     * of the test's platform, and a mismatched subtype becomes null. Any other result gives an
     * empty map, although both infos are still fetched first.
     */
    private fun getResultStatus(testResult: DeviceTest?, buyback: BuyBack): Map<String, String> {
        val externalDiagnosticTests = tradeInsRepository.getExternalDiagnosticTestInfo(buyback)
        val cosmeticTest = tradeInsRepository.getCosmeticTestInfo(buyback)
        return when (testResult) {
            is DeviceTest.Android -> buyback.getAndroidTestStatus(
                testResult.toDataRepository(),
                externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.Android,
                cosmeticTest,
                true
            )

            is DeviceTest.IOS -> buyback.getTestStatus(
                testResult.toDataRepositoryIos(),
                externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.IOS,
                cosmeticTest,
                true
            )

            else -> emptyMap()
        }
    }

    /**
     * Prints a full trade-in PDF for each checked row that is still loaded.
     */
    fun onPrintPdfs() {
        printPdfs(getBuybacksSelected())
    }

    /**
     * Needs the default PDF printer to be configured and found among the current printers; either
     * missing ends the job with one warning.
     */
    private fun printPdfs(buybacks: List<BuyBack>) {
        screenModelScope.launchDefault {
            val printers = utilRepository.getPrinterSettings()
            val printer = printers.firstOrNull { it.type == PrinterType.PDF && it.default }
            if (printer == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.printing_cannot_completed.localized(),
                        NotificationType.WARNING,
                    )
                )
                return@launchDefault
            }

            val foundPrinters = Printers.lookPrinters()
            val device = foundPrinters.firstOrNull { it.id == printer.id }
            if (device == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.make_sure_printer_connected.localized(),
                        NotificationType.WARNING,
                    )
                )
                return@launchDefault
            }

            // Each trade-in is written and printed on its own; a failure emits an error for that
            // one and the loop continues.
            buybacks.forEach { buyback ->
                try {
                    // The file name uses the uuid as stored, unlike the uppercased default path in
                    // createBuybackPdf.
                    val pdfPath = "${Resources.temp}/Trade-In-${buyback.uuid}.pdf"
                    createBuybackPdf(buyback, pdfPath)
                    Printers.printPDF(pdfPath, printer, true, true)
                } catch (_: Throwable) {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.buyback_label_error_printing_trade_in_label.localized(),
                            NotificationType.ERROR,
                        )
                    )
                }
            }
        }
    }

    /**
     * Reloads the new trade-in to get its numeric id and store id, then writes a Created entry
     * under the current user.
     */
    private suspend fun createActivityFeedNewBuyback(buybackUUid: String) {
        val buyback = tradeInsRepository.getBuyBack(buybackUUid)
        tradeInsRepository.createBuyBackActivityFeed(
            buyback!!.id,
            BuyBackActivityFeedItem.Created,
            state.value.user.id,
            buyback.storeId
        )
    }

    /**
     * Saves the date filter first, always under the BUYBACK feature and the store id, then resets
     * paging and fetches, so a saved filter is in place before the list reloads.
     */
    fun onDateFilter(dateFilter: DateFilter) {
        screenModelScope.launchDefault {
            checkInRepository.createTableFilter(
                state.value.store.id,
                CheckinTableFilterTypes.DATE,
                CheckinFeatureTypes.BUYBACK,
                TableFilterItem.Date(
                    storeId = state.value.store.id,
                    dateFilter.id.name,
                    dateFilter.startDate,
                    dateFilter.endDate
                )
            )

            // Paging starts over before the list is fetched again with the new filter
            mutableState.update {
                // Both dateFilter and dateFilterSelected take the new value; getBuyBacks reads
                // dateFilterSelected.
                it.copy(
                    buyBacks = emptyList(),
                    buybackLimit = 20,
                    buybackOffset = 0,
                    dateFilter = dateFilter,
                    dateFilterSelected = dateFilter,
                )
            }

            // Runs after the state update inside the same coroutine, so the fetch sees the new
            // filter and the reset offset.
            onFetchBuyBacks()
        }
    }


    fun onStatusFilter(values: List<String>) {
        // Labels are matched against each status's translated text, and labels with no match are
        // dropped. A label shared by two statuses (STARTED and APPROVED) selects both. An empty
        // list gives an empty selection unless no status counts as selectable.
        val selectedStatuses = values.flatMap { itemName ->
            TradeinStatusModes.entries.filter {
                it.translate() == itemName
            }
        }

        // The statuses that can be picked are those that are not statusless. When every one of
        // them is selected, both the saved filter and the state use all statuses, including the
        // statusless ones.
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
            // Also clears the checked rows, since the rows they point to are being dropped from
            // the list.
            mutableState.update {
                it.copy(
                    buyBacks = emptyList(),
                    buybackLimit = 20,
                    buybackOffset = 0,
                    checkedRows = emptyList(),
                    statusFilter = if (statusesDdlInFilter.all { it in selectedStatuses }) TradeinStatusModes.entries
                    else selectedStatuses
                )
            }
            onFetchBuyBacks()
        }
    }

    /**
     * Keeps the ids of the chosen items; an empty list is later sent as null, meaning no campaign
     * filter. Unlike the date and status filters, it is not saved as a table filter.
     */
    fun onCampaignFilter(values: List<DdlItem<Boolean>>) {
        mutableState.update {
            it.copy(
                buyBacks = emptyList(),
                buybackLimit = 20,
                buybackOffset = 0,
                checkedRows = emptyList(),
                campaignStatusFilter = values.map { it.id }
            )
        }
        // Runs after the synchronous state update, so the fetch already sees the new filter.
        onFetchBuyBacks()
    }

    /**
     * Stores the filter and reloads the summary for its range; the list is not refetched.
     */
    fun onSummaryDateFilter(dateFilter: DateFilter) {
        mutableState.update {
            it.copy(summaryDateFilterSelected = dateFilter)
        }
        getBuyBacksSummary(
            from = dateFilter.startDate,
            until = dateFilter.endDate,
        )
    }

    /**
     * Sets a last-30-days range for the summary without loading it; the range covers 31 calendar
     * days, from local midnight 30 days back to the last millisecond of today.
     */
    fun setDefaultSummaryDateFilter() {
        val filter = SearchFilters.LAST_THIRTY_DAYS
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
        id = filter,
        startDate = startDate,
        endDate = endDate,
        )
        mutableState.update {
            it.copy(summaryDateFilterSelected = defaultSummaryFilter)
        }
    }

    /**
     * Only shows or hides the modal; the entered amount is kept until onCloseCreditsModal.
     */
    fun onCreditsClick(open: Boolean) {
        mutableState.update {
            it.copy(showCreditsModal = open)
        }
    }

    /**
     * Resets the amount, the currency and the total label to USD, while allowSubmitCredits,
     * validCredits and the trade-in count text keep their last values.
     */
    fun onCloseCreditsModal() {
        mutableState.update {
            it.copy(
                showCreditsModal = false,
                diagnosticCredits = "",
                creditValue = DiagnosticCreditsCurrency.getCurrencyValue(DiagnosticCreditsCurrency.USD),
                totalCreditsValue = "USD 0.00",
                diagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
            )
        }
    }

    // Credits must be a non-zero multiple of 50
    private fun areCreditsValid(): Boolean {
        // Examples: "150" passes; "120" is not a multiple of 50; "0", "" and "abc" fail.
        val creditsNo = state.value.diagnosticCredits.toIntOrNull()
        return creditsNo != null &&
                creditsNo.rem(50) == 0 &&
                creditsNo != 0
    }

  /**
   * Both branches clear allowSubmitCredits. The success flag is set before the request is sent,
   * and the request's result is not read.
   */
  fun onRequestCredits() {
    if (areCreditsValid()) {
      mutableState.update {
        it.copy(
          allowSubmitCredits = false,
          showSucceedSubmit = true
        )
      }
      launchDefault(screenModelScope) {
        tradeInsRepository.requestAdCentralCredits(
          DiagnosticRequestCreditsInfo(
            state.value.user.id,
            state.value.store.verifiedId(),
            state.value.store.organizationId,
            "${state.value.user.firstName} ${state.value.user.lastName}",
            state.value.user.email,
            state.value.store.email,
            state.value.diagnosticCredits,
            state.value.totalCreditsValue,
            state.value.store.name
          )
        )
      }
    } else {
      mutableState.update {
        it.copy(allowSubmitCredits = false)
      }
    }
  }

  /**
   * Converts the typed credits into a money total and a trade-in count. Example: "150" with a
   * creditValue of 0.1 and a tradeInCost of 50 gives "USD 15.0" and " 3 Trade-Ins"; dividing by
   * 100.0 leaves a Double, so no trailing zero is added.
   */
  fun onCreditsChange(value: String) {
    val credits = value.toIntOrNull()
    // The currency name is read before the update, so the label uses the currency already
    // selected.
    val currencyName = DiagnosticCreditsCurrency.getCurrencyName(state.value.diagnosticCreditsCurrency)
    mutableState.update {
      // Non-numeric input clears the amount and resets the labels, while allowSubmitCredits keeps
      // its previous value.
      if (credits != null && value.isNotEmpty()) {
        val total = credits * state.value.creditValue
        // Round the money value to two decimals
        val totalRound = (total * 100.0).roundToInt() / 100.0
        // Zero credits short-cut to "0"; other amounts are divided by the trade-in cost and
        // rounded to the nearest whole trade-in.
        val tradeInsConversion = if (credits == 0) {
          "0"
        } else {
          (credits.toDouble() / state.value.tradeInCost).roundToInt().toString()
        }
        it.copy(
          diagnosticCredits = value,
          allowSubmitCredits = true,
          totalCreditsValue = "$currencyName $totalRound",
          validCredits = true,
          adCoinsToTradeIns = " $tradeInsConversion Trade-Ins"
        )
      } else {
        it.copy(
          diagnosticCredits = "",
          totalCreditsValue = "$currencyName 0.00",
          validCredits = false,
          adCoinsToTradeIns = " 0 Trade-Ins"
        )
      }
    }
  }

  /**
   * Refreshes only the credit balance; an error response shows the server message, or an empty one
   * when there is none.
   */
  fun getAdCentralCredits() {
    launchDefault(screenModelScope) {
      when (val result = organizationRepository.findDiagnosticCredits(
        state.value.store.verifiedId(),
        state.value.store.organizationId
      )) {
        is DiagnosticCreditsResponse.Success -> {
          mutableState.update {
            it.copy(actualDiagnosticCredits = result.diagnosticCredits)
          }
        }
        is DiagnosticCreditsResponse.Error -> {
          eventsMutableFlow.emit(
            Events.Notification(
              MR.strings.unexpected_error.localized(),
              result.data?.message ?: "",
              NotificationType.ERROR
            )
          )
        }
      }
    }
  }

  /**
   * Builds one entry per payout type in TradeinPayoutMethods order, taking the store's first saved
   * method of each type or a disabled placeholder with id 0. Because of that id,
   * onSavePayoutMethods creates the placeholders instead of updating them.
   */
  internal fun getPayoutMethods() {
    launchDefault(screenModelScope) {
      val result = tradeInsRepository.getPayoutMethods(state.value.store.id)
      // One entry per payout type: the store's configured method, or an empty placeholder
      val payouts = mutableListOf<PayoutMethod>()
      TradeinPayoutMethods.entries.forEach {
        when (it) {
          TradeinPayoutMethods.VENMO -> {
            val venmo = result.firstOrNull { x -> x.type == TradeinPayoutMethods.VENMO }
            if (venmo != null) {
              payouts.add(venmo)
            } else {
              payouts.add(
                PayoutMethod(0, state.value.store.id, TradeinPayoutMethods.VENMO, details = "", isEnabled = false)
              )
            }
          }
          TradeinPayoutMethods.PAYPAL -> {
            val paypal = result.firstOrNull { x -> x.type == TradeinPayoutMethods.PAYPAL }
            if (paypal != null) {
              payouts.add(paypal)
            } else {
              payouts.add(
                PayoutMethod(0, state.value.store.id, TradeinPayoutMethods.PAYPAL, details = "", isEnabled = false)
              )
            }
          }
          TradeinPayoutMethods.CASH_APP -> {
            val cash = result.firstOrNull { x -> x.type == TradeinPayoutMethods.CASH_APP }
            if (cash != null) {
              payouts.add(cash)
            } else {
              payouts.add(
                PayoutMethod(0, state.value.store.id, TradeinPayoutMethods.CASH_APP, details = "", isEnabled = false)
              )
            }
          }
          TradeinPayoutMethods.ZELLE -> {
            val zelle = result.firstOrNull { x -> x.type == TradeinPayoutMethods.ZELLE }
            if (zelle != null) {
              payouts.add(zelle)
            } else {
              payouts.add(
                PayoutMethod(0, state.value.store.id, TradeinPayoutMethods.ZELLE, details = "", isEnabled = false)
              )
            }
          }
          TradeinPayoutMethods.ACH_TRANSFER -> {
            val ach = result.firstOrNull { x -> x.type == TradeinPayoutMethods.ACH_TRANSFER }
            if (ach != null) {
              payouts.add(ach)
            } else {
              payouts.add(
                PayoutMethod(0, state.value.store.id, TradeinPayoutMethods.ACH_TRANSFER, details = "", isEnabled = false)
              )
            }
          }
        }
      }
      mutableState.update {
        it.copy(payoutMethods = payouts)
      }
    }
  }

    /**
     * Validation runs right after the flag changes, so the save button reflects the current
     * entries as soon as editing starts.
     */
    fun onEditPayoutMethods(value: Boolean) {
        mutableState.update {
            it.copy(allowEditPayoutMethods = value)
        }
        validatePayoutMethod()
    }

    // Payout methods are valid when at least one is filled in and, if ACH is among them,
    // the ACH entry has both an account number and an account user.
    private fun validatePayoutMethod() {
        // Example: a filled PayPal entry alone allows saving; a filled ACH user with a blank
        // account number blocks saving even when PayPal is filled too.
        val payoutMethods = state.value.payoutMethods
        val payoutMethod = payoutMethods.filter({ payoutMethod -> payoutMethod.accountUser.isNotBlank()  })
        if (payoutMethod.isNotEmpty()) {
            val achMethod = payoutMethod.find({ it.type == TradeinPayoutMethods.ACH_TRANSFER })
            if (achMethod != null){
                if (achMethod.accountNumber.isNullOrBlank().not() && achMethod.accountUser.isNotBlank()){
                    mutableState.update {
                        it.copy(allowSavePayoutMethods = true)
                    }
                } else {
                    mutableState.update {
                        it.copy(allowSavePayoutMethods = false)
                    }
                }
            } else {
                mutableState.update {
                    it.copy(allowSavePayoutMethods = true)
                }
            }
        } else {
            mutableState.update {
                it.copy(allowSavePayoutMethods = false)
            }
        }
    }

    /**
     * Replaces both account fields of the entry with the given type; the number defaults to null,
     * so a call without it clears any stored account number. An unknown type changes nothing, but
     * validation still runs.
     */
    fun onChangePayoutMethod(user: String, number: String? = null, type: TradeinPayoutMethods) {
        val payoutMethod = state.value.payoutMethods.find { it.type == type }
        payoutMethod?.let { method ->
            mutableState.update {
                it.copy(payoutMethods = state.value.payoutMethods.map { item ->
                    if (item.type == type) method.copy(
                        accountUser = user,
                        accountNumber = number
                    ) else item
                })
            }
        }
        validatePayoutMethod()
    }

    /**
     * Leaves exactly one entry marked default when the type exists; the change stays in state
     * until onSavePayoutMethods and does not trigger validation.
     */
    fun setPayoutMethodAsDefault(type: TradeinPayoutMethods) {
        val payoutMethod = state.value.payoutMethods.find { it.type == type }
        payoutMethod?.let { method ->
            mutableState.update {
                it.copy(payoutMethods = state.value.payoutMethods.map { item ->
                    if (item.type == type) method.copy(isDefault = true) else item.copy(isDefault = false)
                })
            }
        }
    }

    /**
     * Lets the screen raise a notification through the same event flow that the model uses.
     */
    fun sendAlert(title: String, message: String, type: NotificationType) {
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(Events.Notification(title, message, type))
        }
    }


    // Payout methods without an id are created, the others are updated; blank accounts are skipped.
    fun onSavePayoutMethods() {
        // The calls run one after another and their results are not read; the dialog closes
        // afterwards in every case, and the payout methods in state are not reloaded here.
        launchDefault(screenModelScope) {
            state.value.payoutMethods.forEach {
                if (it.accountUser.isNotBlank()) {
                    if (it.id == 0) {
                        tradeInsRepository.createPayoutMethods(it)
                    }
                    else {
                        tradeInsRepository.updatePayoutMethod(it)
                    }
                }
            }
            mutableState.update { it.copy(showPayoutMethodDialog = false) }
        }
    }

    /**
     * The cancel and sold-elsewhere modals share tradeInSelectedProcess, so closing either one
     * clears the selection.
     */
    fun onCloseCancelModal() = mutableState.update { it.copy(
        showCancelModal = false,
        tradeInSelectedProcess = null
    ) }

    /**
     * Stores the trade-in that onCancelTradeIn will act on.
     */
    fun onOpenCancelModal(tradeIn: BuyBack) = mutableState.update { it.copy(
        showCancelModal = true,
        tradeInSelectedProcess = tradeIn
    ) }

    fun onCloseSoldElseWhereModal() = mutableState.update { it.copy(
        showSoldElseWhereModal = false,
        tradeInSelectedProcess = null
    ) }

    /**
     * Stores the trade-in that SoldElseWhereJob will act on.
     */
    fun onOpenSoldElseWhereModal(tradeIn: BuyBack) = mutableState.update { it.copy(
        showSoldElseWhereModal = true,
        tradeInSelectedProcess = tradeIn
    ) }

    /**
     * Cancels the selected trade-in, logs a Cancelled entry and resets the filters; a null result
     * shows an error instead. The modal is closed and the selection cleared in all cases,
     * including when nothing was selected.
     */
    fun onCancelTradeIn(cancellationDetails: String) {
        launchDefault(screenModelScope) {
            if (state.value.tradeInSelectedProcess != null) {
                val success = tradeInsRepository.cancelTradeIn(
                    buybackId = state.value.tradeInSelectedProcess!!.id,
                    cancelDetail = cancellationDetails
                )

                if (success == null) {
                    eventsMutableFlow.emit(Events.Notification( MR.strings.unexpected_error.localized(), MR.strings.failed_update_status.localized(), NotificationType.ERROR))
                }
                else {
                    tradeInsRepository.createBuyBackActivityFeed(
                        state.value.tradeInSelectedProcess!!.id, BuyBackActivityFeedItem.Cancelled,
                        state.value.user.id,
                        state.value.tradeInSelectedProcess!!.storeId
                    )
                    // Resetting the filters reloads the list through ResetFiltersDelayJob, so the
                    // cancelled row is not patched in place.
                    onResetFilters()
                }
            }

            mutableState.update {
                it.copy(
                    showCancelModal = false,
                    tradeInSelectedProcess = null,
                )
            }
        }
    }

    /**
     * The job receives the model, so it reads the selected trade-in and changes state through
     * updateState.
     */
    fun onSoldElseWhereTradeIn(whereDid : String, howMuch : Double) {
        launchDefault(screenModelScope) {
            SoldElseWhereJob(this@TradeInsScreenModel, whereDid, howMuch).run()
        }
    }

    /**
     * The signature file for the contract is placed in the temp folder and looked up by the
     * trade-in uuid.
     */
    private suspend fun getContractSignatureFile(buybackUuid: String) = coroutineScope {
        tradeInsRepository.getTradeinSignature(Resources.temp, buybackUuid)
    }

    private suspend fun getTermsSignatureFile(buybackUuid: String) = coroutineScope {
        tradeInsRepository.getTradeinTermsSignature(Resources.temp, buybackUuid)
    }

    /**
     * Any exception gives an empty contract text, so the PDF is still built.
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

    /**
     * Unlike the contract text, a failure here gives null rather than an empty string.
     */
    private suspend fun getTermsHtml(): String? = coroutineScope {
        try {
            tradeInsRepository.getSignatureTemplate(
                state.value.store.organizationId,
                state.value.store.country?.code ?: "US",
                TradeinSignatureTypes.TERMS
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Each of the two input lists fetches the contract checks separately and keeps the
     * descriptions of the checked ones; a failure gives an empty list.
     */
    private suspend fun getTradeinCheckedInputs(buybackId: Int): List<String> = coroutineScope {
        try {
            val contractChecks = tradeInsRepository.getContractChecks(buybackId)
            contractChecks.filter { it.checked }.map { it.description }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Same fetch as the checked list, keeping the descriptions that are not checked.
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
     * A missing record or any exception gives an empty fiscal code.
     */
    private suspend fun getTradeinFiscalCode(tradeinId: Int): String = coroutineScope {
        try {
            tradeInsRepository.getTradeinFiscalCode(tradeinId)?.fiscalCode ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * No exception handling here, so a failure propagates out of createBuybackPdf to its caller.
     */
    private suspend fun getTradeinTransaction(tradeinId: Int): TradeinPaymentTransaction? = coroutineScope {
        tradeInsRepository.getTradeinPaymentsTransaction(state.value.store.id, tradeinId)
    }

    // Changing the payment status filter clears the loaded list and restarts paging before refetching.
    fun setSelectedPaymentStatuses(statuses: List<TradeinPaymentStatus>) {
        // Unlike the other filter changes, this keeps the current buybackLimit and checkedRows
        // while clearing the rows and the offset.
        mutableState.update {
            it.copy(buyBacks = emptyList(), buybackOffset = 0, selectedPaymentStatuses = statuses)
        }
        onFetchBuyBacks()
    }

    fun setFilterCsvModal(value: Boolean) {
        mutableState.update { it.copy(showFilterCsvPopup = value) }
    }

    /**
     * Runs on the IO dispatcher and suspends the caller until the report for the date range is
     * returned.
     */
    suspend fun onGetManagerCsvData(filter: DateFilter): List<TradeinManagerReport> =
        withContext(Dispatchers.IO) {
            tradeInsRepository.getTradeinsReport(
                filter.startDate,
                filter.endDate,
                state.value.organization.id
            )
        }

    /**
     * Loads every contract check of the organization on the IO dispatcher.
     */
    suspend fun onGetTradeInsCheckData(): List<TradeInContractCheck> =
        withContext(Dispatchers.IO) {
            tradeInsRepository.getContractChecksByOrganization(state.value.organization.id)
        }

    /**
     * The export runs in its own coroutine, so this returns before the file is written.
     */
    fun onExportManagerCsv(
        data: List<TradeinManagerReport>,
        checksData: List<TradeInContractCheck>,
        path: String
    ) {
        screenModelScope.launchDefault {
            exportManagerCsv(data, path, checksData)
        }
    }

    /**
     * Reloads the stored settings before showing the prompt, so it opens with the last saved
     * network.
     */
    fun onShowWifiSettings() {
        refreshWifiSettings()
        showInputWifiAlert()
    }

    /**
     * With save, the network is stored and read back into state. Without save, it is kept in state
     * for this model only, and only when both fields are non-blank. The prompt is hidden in both
     * cases.
     */
    fun onSetWifi(ssid: String, password: String, save: Boolean) {
        if (save) {
            setWifi(ssid, password)
        } else {
            if (ssid.isNotBlank() && password.isNotBlank()) {
                mutableState.update {
                    it.copy(wifiSsid = ssid, wifiPassword = password)
                }
            }
        }
        hideInputWifiAlert()
    }

    fun onContinueWithoutWifi() {
        hideInputWifiAlert()
    }

    /**
     * Changes state only when both stored values are non-empty; otherwise the previous SSID,
     * password and enabled flag are left as they were.
     */
    private fun refreshWifiSettings() {
        val wifiSettings = utilRepository.getWifiSettings()
        if (!wifiSettings.ssid.isNullOrEmpty() && !wifiSettings.password.isNullOrEmpty()) {
            mutableState.update {
                it.copy(
                    wifiSsid = wifiSettings.ssid ?: "",
                    wifiPassword = wifiSettings.password ?: "",
                    wifiSettingsEnabled = true
                )
            }
        }
    }

    private fun showInputWifiAlert() {
        mutableState.update {
            it.copy(showInputWifiAlert = true)
        }
    }

    private fun hideInputWifiAlert() {
        mutableState.update {
            it.copy(showInputWifiAlert = false)
        }
    }

    /**
     * Reading back after saving puts the values in state only when both are non-empty.
     */
    private fun setWifi(ssid: String, password: String) {
        saveWifiSettings(ssid, password)
        refreshWifiSettings()
    }

    private fun saveWifiSettings(ssid: String, password: String) {
        utilRepository.setWifiSettings(
            WifiSettings(
                ssid = ssid,
                password = password
            )
        )
    }

    /**
     * Returns null when the trade-in has no cosmetic test data; data of the wrong shape makes the
     * decode throw.
     */
    internal fun getCosmeticTestInfo(buyBack: BuyBack): IosDeviceCosmeticTestsInfo? =
        buyBack.testCosmetics?.let {
            Json.decodeFromJsonElement<IosDeviceCosmeticTestsInfo>(it)
        }

    // Splits on commas outside quoted values, trims each field and rejoins them with ", "
    internal fun String.splitCsv(): String {
        // Each match is a run of characters other than commas and quotes, or a quoted part that
        // may contain escaped characters and commas. Example: a, "b,c" ,d becomes a, "b,c", d;
        // empty fields vanish, so "a,,b" becomes "a, b".
        val pattern = "(?:[^,\"]+|\"(?:\\\\.|[^\"])*\")+".toRegex()
        return pattern.findAll(this)
            .map { it.value.trim() }
            .joinToString(", ")
    }
}
