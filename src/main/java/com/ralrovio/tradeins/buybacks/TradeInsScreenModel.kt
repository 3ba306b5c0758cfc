package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.tradein.TradeinDeviceStatuses
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.PayoutMethod
import com.ralrovio.checkin.model.TableColumn
import com.ralrovio.checkin.repository.checkIn.CheckInRepository
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.checkin.server.model.device.DateFilter
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.tradeins.DeviceGroupSummary
import com.ralrovio.checkin.server.model.tradeins.DeviceModelSummary
import com.ralrovio.checkin.server.model.tradeins.StatusGroupSummary
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex

// Screen model for the trade-ins screen: its repository and event
// dependencies, and the nested State holder.
class TradeInsScreenModel(
    val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository,
    private val utilRepository: UtilRepository,
    private val customerRepository: CustomerRepository,
    val checkInRepository: CheckInRepository,
    val deviceRepository: DeviceRepository,
) : StateScreenModel<TradeInsScreenModel.State>(State()) {

    /**
     * No replay or buffer is set, so emit suspends until every current collector has taken the
     * event, and an event emitted while nothing is collecting is lost rather than held for a later
     * collector. This flow is public, so code outside the class can emit into it.
     */
    val eventsMutableFlow: MutableSharedFlow<Events> = MutableSharedFlow()
    /**
     * Read-only view of the same flow. Its holder can collect events but cannot emit them.
     */
    private val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()

    /**
     * A kotlinx Mutex is not reentrant. A coroutine that already holds it and calls lock again
     * suspends forever, so nested code must not lock it a second time. It is public, so every
     * caller that locks it shares this one lock.
     */
    val buybacksMutex: Mutex = Mutex()

    /**
     * Every field has a default, so State() with no arguments is the initial state passed to
     * StateScreenModel. That state starts with loading and loadingSummary true and
     * wifiSettingsExist true, and buybackOffset starts at 1 rather than 0 with buybackLimit 50.
     * dateFilter defaults to TODAY while both selected date filters default to YESTERDAY. This is
     * a plain class, not a data class, so it has no copy(), and equality is by reference: two
     * instances with identical fields are never equal.
     */
    class State(
        private val loading: Boolean = true,
        private val user: User = User(),
        private val store: Store = Store(),
        private val organization: Organization = Organization(),
        private val featureType: CheckinFeatureTypes = CheckinFeatureTypes.BUYBACKS,
        private val columns: List<TableColumn> = listOf(),
        private val managerColumns: List<TableColumn> = listOf(),
        private val buyBacks: List<BuyBack> = emptyList(),
        private val buybackLimit: Int = 50,
        private val buybackOffset: Int = 1,
        private val totalBuybacks: Int = 0,
        private val checkedRows: List<Int> = emptyList(),
        private val loadingSummary: Boolean = true,
        private val buyBacksSummary: List<BuyBack> = emptyList(),
        private val summaryDeviceModel: List<DeviceModelSummary> = emptyList(),
        private val summaryDeviceGrading: List<DeviceGroupSummary> = emptyList(),
        private val summaryTradeInsStatus: List<StatusGroupSummary> = emptyList(),
        private val summaryDeviceModelColumns: List<TableColumn> = emptyList(),
        private val summaryGradingColumns: List<TableColumn> = emptyList(),
        private val summaryStatusColumns: List<TableColumn> = emptyList(),
        private val showDownloadPdfDialog: Boolean = false,
        private val showPayoutMethodDialog: Boolean = false,
        private val customers: Map<Int, Customer> = emptyMap(),
        private val query: String = "",
        private val clearQuery: Boolean = false,
        private val buybackSummaryCost: Double = 0.0,
        private val buybackSummaryRevenue: Double = 0.0,
        private val buybackSummaryProfit: Double = 0.0,
        private val showDashboardPopup: Boolean = false,
        private val lastEventWasAddBuyback: Boolean = false,
        private val lastBuybackOpen: String? = null,
        private val dateFilterSelected: DateFilter = DateFilter.YESTERDAY,
        private val summaryDateFilterSelected: DateFilter = DateFilter.YESTERDAY,
        private val dateFilter: DateFilter = DateFilter.TODAY,
        private val statusFilter: List<TradeinStatusModes> = emptyList(),
        private val errorMessage: String = "",
        private val actualDiagnosticCredits: Int = 0,
        private val showCreditsModal: Boolean = false,
        private val diagnosticCredits: String = "",
        private val creditValue: Double = 0.0,
        private val validCredits: Boolean = false,
        private val totalCreditsValue: String = "",
        private val diagnosticCreditsCurrency: DiagnosticCreditsCurrency = DiagnosticCreditsCurrency(),
        private val allowSubmitCredits: Boolean = false,
        private val showSucceedSubmit: Boolean = false,
        private val adCoinsToTradeIns: String = "",
        private val tradeInCost: Int = 0,
        private val showShippingDetailsModal: Boolean = false,
        private val shippingDetailsBuybackId: Int? = null,
        private val shippingDetailsBuybackUuid: String? = null,
        private val shippingDetailsTrackingNumber: String = "",
        private val shippingDetailsNotes: String = "",
        private val loadingShippingDetails: Boolean = false,
        private val allowEditPayoutMethods: Boolean = false,
        private val payoutMethods: List<PayoutMethod> = emptyList(),
        private val allowSavePayoutMethods: Boolean = false,
        private val showCancelModal: Boolean = false,
        private val showSoldElseWhereModal: Boolean = false,
        private val tradeInSelectedProcess: BuyBack? = null,
        private val selectedDeviceStatuses: List<TradeinDeviceStatuses> = emptyList(),
        private val selectedPaymentStatuses: List<TradeinPaymentStatus> = emptyList(),
        private val campaignStatus: List<Boolean> = emptyList(),
        private val campaignStatusFilter: List<Boolean> = emptyList(),
        private val showFilterCsvPopup: Boolean = false,
        private val wifiSettingsEnabled: Boolean = false,
        private val wifiSsid: String = "",
        private val wifiPassword: String = "",
        private val wifiSettingsExist: Boolean = true,
        private val showInputWifiAlert: Boolean = false,
        private val wrongWifiSsidOrWifiPassword: Boolean = false,
    )

}
