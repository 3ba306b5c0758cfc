/*
 * Holds the whole screen state for a trade-in buyback purchase as one immutable State value kept
 * by a Voyager StateScreenModel. The state covers the device test, connection and factory reset,
 * side and receipt photos, the contract, diagnostic credits, payment, and campaign lookup. The
 * class declares no methods of its own. It fixes the starting State and the nested enums and
 * sealed class that the State fields refer to. Collaborators read one consistent snapshot rather
 * than separate mutable fields.
 */
package com.ralrovio.tradeins.purchase

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.graphics.ImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Localization
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceModelCapacity
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuybackImageType
import com.adcentral.client.model.tradeins.Contract
import com.adcentral.client.model.tradeins.TradeinDeviceCampaign
import com.adcentral.client.model.tradeins.TradeinStoreSettings
import com.ralrovio.checkin.model.ErrorStatus
import com.ralrovio.checkin.model.TableColumn
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.tradeins.buybacks.CampaignStep
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel

/**
 * The constructor argument is the starting snapshot. Text fields are empty strings, core objects
 * are default-constructed, images and file data are null, and most flags are false. The non-blank
 * starting values are deviceConnectionState TESTING, factoryResetState IDLE, contractStatus Idle,
 * GBP credits currency, campaignsLimit 20 with offset 0, campaignStep LOGIN, and validCredits and
 * allowBack both true. State declares no default parameter values, so any field added to State
 * must also be given a value here or the class will not compile.
 */
@StabilityInferred(parameters = 0)
class BuyBackPurchaseScreenModel : StateScreenModel<BuyBackPurchaseScreenModel.State>(State(
    user = User(),
    store = Store(),
    organization = Organization(),
    buybackUuid = "",
    buyback = BuyBack(),
    customer = Customer(),
    test = null,
    qrCode = null,
    helperIsInstalled = false,
    deviceConnectionState = BuyBackPurchaseScreenModel.DeviceConnectionState.TESTING,
    factoryResetState = BuyBackPurchaseScreenModel.FactoryResetState.IDLE,
    factoryResetProgress = 0,
    imageErrors = mapOf(),
    imageUploadDialog = null,
    frontFileData = null,
    frontImage = null,
    backFileData = null,
    backImage = null,
    leftFileData = null,
    leftImage = null,
    rightFileData = null,
    rightImage = null,
    bottomFileData = null,
    bottomImage = null,
    receiptFileData = null,
    receiptImage = null,
    emptyUuid = false,
    deviceDeactivated = false,
    isUploadingTypes = listOf(),
    allowedExtensions = listOf(),
    contractFileDialogOpened = false,
    contract = null,
    isUploadingContractFile = false,
    contractLink = "",
    actualDiagnosticCredits = 0,
    showCreditsModal = false,
    diagnosticCredits = "",
    creditValue = 0.0,
    validCredits = true,
    totalCreditsValue = "",
    diagnosticCreditsCurrency = Localization.GBP.currency,
    allowSubmitCredits = false,
    showSucceedSubmit = false,
    adCoinsToTradeIns = "",
    tradeInCost = 0,
    allowBack = true,
    isLoadingPayButton = false,
    additionalPhotos = listOf(),
    contractStatus = BuyBackPurchaseScreenModel.ContractStatus.Idle,
    testIsAndroid = false,
    factoryResetCompleted = false,
    agentWipeOk = false,
    factoryResetStarted = false,
    canSendContract = false,
    tradeInStoreSettings = null,
    activityFeedId = null,
    voucherEmail = "",
    paymentMethod = "",
    paymentType = TradeinPaymentsTransactionTypes.NONE,
    paymentDetails = "",
    acceptedPrice = 0.0,
    isValidEmail = ErrorStatus.NONE,
    phoneCode = "",
    phoneNumber = "",
    modal = null,
    showDeviceConfirmationAlert = false,
    showDeviceCampaigns = false,
    deviceCampaignsColumns = listOf(),
    campaignImei = null,
    campaignSerialNumber = null,
    campaignEan = null,
    campaignsQuery = "",
    campaignsLimit = 20,
    campaignsOffset = 0,
    campaignsClearQuery = false,
    allowFetchMoreCampaignData = false,
    campaigns = emptyList(),
    campaignStep = CampaignStep.LOGIN,
    campaign = null,
    campaignImeiValid = null,
    loading = false,
    allowSkipValidations = false,
    isTablet = false,
    deviceCapacity = null,
    campaignImeiValidating = false,
)) {

    // A fresh model starts in TESTING. The other three values only appear once the state is
    // replaced with a copy carrying one of them.
    enum class DeviceConnectionState {
        TESTING,
        APPROVED,
        DISABLED,
        NO_MATCH
    }

    // Constants keep declaration order, so ordinal and compareTo run IDLE < STARTED <
    // RESTARTED_DEVICE < COMPLETED < SUCCESS < FAILED. Reordering them changes any comparison
    // built on that order. This enum sits beside the separate factoryResetStarted,
    // factoryResetCompleted and agentWipeOk booleans and the factoryResetProgress counter. Nothing
    // here ties them together, so each one has to be updated on its own.
    enum class FactoryResetState {
        IDLE,
        STARTED,
        RESTARTED_DEVICE,
        COMPLETED,
        SUCCESS, // Factory Reset Successful
        FAILED
    }

    // Every case is a singleton object with no data, so checks can use identity or is. Because the
    // class is sealed, a when expression over ContractStatus can be exhaustive without an else
    // branch. Adding a case makes every such when fail to compile until the new case is handled.
    // Each model starts at Idle.
    sealed class ContractStatus {
        object Idle : ContractStatus()
        object Seen : ContractStatus()
        object Sent : ContractStatus()
        object Signed : ContractStatus()
    }

    // As a data class, State gets copy, which updates a few fields and keeps the rest, and
    // structural equals, where two snapshots with equal fields compare equal. Each photo slot is a
    // nullable pair, either FileData or ImageBitmap, for front, back, left, right, bottom and
    // receipt. imageErrors is keyed by BuybackImageType and allows a null message. Campaign paging
    // uses campaignsLimit and campaignsOffset, so the first page covers items 0 to 19. Credits
    // input (diagnosticCredits) and its total (totalCreditsValue) are kept as text, while
    // creditValue and acceptedPrice are Double.
    @StabilityInferred(parameters = 0)
    data class State(
        val user: User,
        val store: Store,
        val organization: Organization,
        val buybackUuid: String,
        val buyback: BuyBack,
        val customer: Customer,
        val test: DeviceTest?,
        val qrCode: ImageBitmap?,

        val paymentMethod: String,
        val paymentType: TradeinPaymentsTransactionTypes,
        val paymentDetails: String,
        val phoneCode: String,
        val phoneNumber: String,

        val deviceConnectionState: DeviceConnectionState,

        val factoryResetState: FactoryResetState,

        val contractStatus: ContractStatus,
        val contractLink: String,
        val canSendContract: Boolean,

        val factoryResetProgress: Int,

        val imageUploadDialog: BuybackImageType?,

        val activityFeedId: String?,

        val frontFileData: FileData?,
        val frontImage: ImageBitmap?,

        val backFileData: FileData?,
        val backImage: ImageBitmap?,

        val leftFileData: FileData?,
        val leftImage: ImageBitmap?,

        val rightFileData: FileData?,
        val rightImage: ImageBitmap?,

        val bottomFileData: FileData?,
        val bottomImage: ImageBitmap?,

        val receiptFileData: FileData?,
        val receiptImage: ImageBitmap?,

        val emptyUuid: Boolean,
        val deviceDeactivated: Boolean,
        val isUploadingTypes: List<BuybackImageType>,
        val imageErrors: Map<BuybackImageType, String?>,
        val allowedExtensions: List<String>,

        /* Contract */
        val contractFileDialogOpened: Boolean,
        val isUploadingContractFile: Boolean,
        val contract: Contract?,

        /* Diagnostic Credits */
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
        val allowBack: Boolean,

        val isLoadingPayButton: Boolean,

        val additionalPhotos: List<FileData>,

        val helperIsInstalled: Boolean,
        val factoryResetStarted: Boolean,
        val factoryResetCompleted: Boolean,
        val agentWipeOk: Boolean,
        val testIsAndroid: Boolean,
        val tradeInStoreSettings: TradeinStoreSettings?,

        val isValidEmail: ErrorStatus,
        val voucherEmail: String,
        val acceptedPrice: Double,

        val modal: TestThisDeviceScreenModel.Dialog?,
        val showDeviceCampaigns: Boolean,
        val deviceCampaignsColumns: List<TableColumn>,
        val campaign: TradeinDeviceCampaign?,
        val campaigns: List<TradeinDeviceCampaign>,
        val campaignsQuery: String,
        val campaignsClearQuery: Boolean,
        val campaignsLimit: Int,
        val campaignsOffset: Int,
        val campaignImei: String?,
        val campaignSerialNumber: String?,
        val campaignEan: String?,
        val campaignImeiValid: Boolean?,
        val campaignStep: CampaignStep,
        val campaignImeiValidating: Boolean,
        val allowFetchMoreCampaignData: Boolean,

        val loading: Boolean,
        val deviceCapacity: DeviceModelCapacity?,
        val isTablet: Boolean,
        val showDeviceConfirmationAlert: Boolean,

        val allowSkipValidations: Boolean,
    )
}
