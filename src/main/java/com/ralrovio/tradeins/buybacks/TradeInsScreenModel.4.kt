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
import com.ralrovio.checkin.server.model.device.DateFilter
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.tradeins.DeviceGroupSummary
import com.ralrovio.checkin.server.model.tradeins.DeviceModelSummary
import com.ralrovio.checkin.server.model.tradeins.StatusGroupSummary

/**
 * Screen state holder built on Voyager's StateScreenModel, which exposes the current State as a
 * StateFlow. Because State has no default values, whoever creates this model must supply every
 * field up front. State is an immutable data class, so each change should produce a new instance
 * via copy. StateFlow compares values with equals and drops an update equal to the current one. A
 * copy that changes no field therefore triggers no recomposition. Mutating the contents of a list
 * held in State, instead of replacing the list, changes the shared object in place, so no new
 * state is emitted.
 */
class TradeInsScreenModel(
    initialState: TradeInsScreenModel.State
) : StateScreenModel<TradeInsScreenModel.State>(initialState) {

    // Holds the data the trade-ins screen displays.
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
        val summaryDeviceModelColumns: List<TableColumn>,
        val summaryGradingColumns: List<TableColumn>,
        val summaryStatusColumns: List<TableColumn>,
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
        val actualDiagnosticCredits: Int,
        val showCreditsModal: Boolean,
        val diagnosticCredits: String,
        val creditValue: Double,
        val validCredits: Boolean,
        val totalCreditsValue: String,
        val diagnosticCreditsCurrency: DiagnosticCreditsCurrency,
        val allowSubmitCredits: Boolean,
        val showSucceedSubmit: Boolean,
        val adCoinsToTradeIns: String,
        val tradeInCost: Int,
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
        val selectedDeviceStatuses: List<TradeinDeviceStatuses>,
        val selectedPaymentStatuses: List<TradeinPaymentStatus>,
        val campaignStatus: List<Boolean>,
        val campaignStatusFilter: List<Boolean>,
        val showFilterCsvPopup: Boolean,
        val wifiSettingsEnabled: Boolean,
        val wifiSsid: String,
        val wifiPassword: String,
        val wifiSettingsExist: Boolean,
        val showInputWifiAlert: Boolean,
        val wrongWifiSsidOrWifiPassword: Boolean,
    )

}
