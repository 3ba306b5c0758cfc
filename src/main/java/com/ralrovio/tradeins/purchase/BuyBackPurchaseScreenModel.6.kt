/*
 * Holds the screen state for a trade-in buyback purchase as one immutable State value inside a
 * Voyager StateScreenModel, which publishes it through a state flow that the screen observes.
 * State gathers the data used across the purchase: the customer, store and buyback records, the
 * payment choice, contract progress, factory-reset progress, per-side device photos with their
 * upload errors, diagnostic-credit input, and paging through device campaigns along with IMEI
 * checks. Three nested types, FactoryResetState, DeviceConnectionState and ContractStatus, name
 * the stages that some of those fields move through. Because State is a data class, a new value is
 * produced with copy, which changes only the fields that differ.
 */
package com.ralrovio.tradeins.purchase

import androidx.compose.ui.graphics.ImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.core.Customer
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
 * Takes no constructor parameters, so each instance starts from State(), the all-defaults value
 * built by the secondary constructor below. Nothing is passed in when the model is created.
 */
class BuyBackPurchaseScreenModel(
) : StateScreenModel<BuyBackPurchaseScreenModel.State>(State()) {

  /**
   * Every field is a val, so a State value is never mutated in place. A StateFlow does not re-emit
   * a value equal to the current one, and data-class equality compares all fields here, including
   * the ImageBitmap and FileData references. Each photo side has a FileData field and an
   * ImageBitmap field that are separate, and nothing in this class keeps the two in step.
   */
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
      val imageErrors: Map<BuybackImageType, String>,
      val allowedExtensions: List<String>,
      val contractFileDialogOpened: Boolean,
      val isUploadingContractFile: Boolean,
      val contract: Contract?,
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
      val allowSkipValidations: Boolean
  ) {
    // Supplies the starting values. buybackUuid is "" while emptyUuid is true, so both mark the
    // same empty starting case. Campaign paging starts at limit 20 and offset 0, so the first page
    // covers items 0 to 19, and allowFetchMoreCampaignData starts as true. campaignImeiValid is a
    // nullable Boolean that starts at null, a third value apart from true and false.
    // factoryResetProgress starts at 1, not 0. adCoinsToTradeIns is the text "0", whereas
    // tradeInCost is the number 0. The six campaign table columns are built anew on each call, and
    // only the label column is set to wrap.
    constructor() : this(
        user = User(),
        store = Store(),
        organization = Organization(),
        buybackUuid = "",
        buyback = BuyBack(),
        customer = Customer(),
        test = null,
        qrCode = null,
        paymentMethod = "",
        paymentType = TradeinPaymentsTransactionTypes.NONE,
        paymentDetails = "",
        phoneCode = "",
        phoneNumber = "",
        deviceConnectionState = DeviceConnectionState.TESTING,
        factoryResetState = FactoryResetState.IDLE,
        contractStatus = ContractStatus.Idle,
        contractLink = "",
        canSendContract = false,
        factoryResetProgress = 1,
        imageUploadDialog = null,
        activityFeedId = null,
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
        emptyUuid = true,
        deviceDeactivated = false,
        isUploadingTypes = emptyList(),
        imageErrors = emptyMap(),
        allowedExtensions = listOf(),
        contractFileDialogOpened = false,
        isUploadingContractFile = false,
        contract = null,
        actualDiagnosticCredits = 0,
        showCreditsModal = false,
        diagnosticCredits = "",
        creditValue = 0.0,
        validCredits = false,
        totalCreditsValue = "",
        diagnosticCreditsCurrency = DiagnosticCreditsCurrency.EUR,
        allowSubmitCredits = false,
        showSucceedSubmit = false,
        adCoinsToTradeIns = "0",
        tradeInCost = 0,
        allowBack = false,
        isLoadingPayButton = false,
        additionalPhotos = listOf(),
        helperIsInstalled = false,
        factoryResetStarted = false,
        factoryResetCompleted = false,
        agentWipeOk = false,
        testIsAndroid = false,
        tradeInStoreSettings = null,
        isValidEmail = ErrorStatus.ADAPTIVE,
        voucherEmail = "",
        acceptedPrice = 0.0,
        modal = null,
        showDeviceCampaigns = false,
        deviceCampaignsColumns = listOf(
            TableColumn(Localized(SharedRes.strings.label), shouldWrap = true),
            TableColumn(Localized(SharedRes.strings.starting_date)),
            TableColumn(Localized(SharedRes.strings.end_date)),
            TableColumn(Localized(SharedRes.strings.frequency)),
            TableColumn(Localized(SharedRes.strings.status)),
            TableColumn(Localized(SharedRes.strings.created_by)),
        ),
        campaign = null,
        campaigns = listOf(),
        campaignsLimit = 20,
        campaignsOffset = 0,
        campaignsQuery = "",
        campaignsClearQuery = false,
        campaignImei = null,
        campaignImeiValid = null,
        campaignSerialNumber = null,
        campaignEan = null,
        campaignStep = CampaignStep.ImeiValidation,
        campaignImeiValidating = false,
        allowFetchMoreCampaignData = true,
        loading = false,
        deviceCapacity = null,
        isTablet = false,
        showDeviceConfirmationAlert = false,
        allowSkipValidations = false
    )
  }

  /**
   * Stages of a factory reset, with State() starting at IDLE. Reordering these constants changes
   * their ordinal values, which matters to any code that compares or stores ordinals.
   */
  enum class FactoryResetState {
    IDLE, STARTED, RESTARTED_DEVICE, COMPLETED, SUCCESS, FAILED
  }

  /**
   * Connection status for the device, with four constants. State() starts at TESTING, and a when
   * expression over this type with no else branch must cover all four.
   */
  enum class DeviceConnectionState {
    TESTING, APPROVED, DISABLED, NO_MATCH
  }


  /**
   * A sealed class of four singleton objects rather than an enum. A when expression over it can be
   * exhaustive without an else branch, and because each case is an object with the default equals,
   * both equality checks and is-checks come down to identity.
   */
  sealed class ContractStatus {
    /**
     * Idle is the starting value that State() sets for contractStatus.
     */
    object Idle : ContractStatus()
    object Seen : ContractStatus()
    object Sent : ContractStatus()
    object Signed : ContractStatus()
  }

}
