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
import com.ralrovio.checkin.repository.android.AndroidDataRepository
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.repository.device.DeviceRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.tradeins.buybacks.CampaignStep
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Screen model for the buy-back purchase flow. Screen content is read from State, while one-off
 * actions go through eventsFlow and are not kept in State.
 */
class BuyBackPurchaseScreenModel(
    initialState: State,
    private val tradeInsRepository: TradeInsRepository,
    private val customerRepository: CustomerRepository,
    private val deviceDataRepository: DeviceDataRepository,
    private val androidDataRepository: AndroidDataRepository,
    private val deviceRepository: DeviceRepository,
    private val organizationRepository: OrganizationRepository,
) : StateScreenModel<BuyBackPurchaseScreenModel.State>(initialState) {

    /**
     * With default settings this flow has no replay and no buffer, so emit suspends until every
     * current collector takes the event, and an event emitted while nothing collects is dropped.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    /**
     * Read-only view for the screen, so only this model can emit events.
     */
    val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()

    /**
     * A kotlinx Mutex is not reentrant: locking it again from code that already holds it suspends
     * forever.
     */
    private val campaignsMutex = Mutex()

    private val testingJobs = mutableListOf<Job>()

    /**
     * A new State starts at TESTING.
     */
    enum class DeviceConnectionState {
        TESTING,
        APPROVED,
        DISABLED,
        NO_MATCH,
    }

    /**
     * A new State starts at IDLE. The separate factoryResetStarted and factoryResetCompleted flags
     * in State are not derived from this value, so updating one does not update the other.
     */
    enum class FactoryResetState {
        IDLE,
        STARTED,
        RESTARTED_DEVICE,
        COMPLETED,
        SUCCESS,
        FAILED,
    }

    /**
     * State lives in the MutableStateFlow behind StateScreenModel, which ignores a new value equal
     * to the current one. Because this is a data class, an update whose copy() changes nothing
     * does not recompose the screen. user, store, organization, buyback, customer and
     * contractStatus have no defaults, so every initial State must supply them.
     */
    data class State(
        val user: User,
        val store: Store,
        val organization: Organization,
        val buybackUuid: String = "",
        val buyback: BuyBack,
        val customer: Customer,
        val test: DeviceTest? = null,
        val qrCode: ImageBitmap? = null,
        val paymentMethod: String = "",
        val paymentType: TradeinPaymentsTransactionTypes = TradeinPaymentsTransactionTypes.CASH,
        val paymentDetails: String = "",
        val phoneCode: String = "",
        val phoneNumber: String = "",
        val deviceConnectionState: DeviceConnectionState = DeviceConnectionState.TESTING,
        val factoryResetState: FactoryResetState = FactoryResetState.IDLE,
        val contractStatus: ContractStatus,
        val contractLink: String = "",
        val canSendContract: Boolean = false,
        val factoryResetProgress: Int = 0,
        val imageUploadDialog: BuybackImageType? = null,
        val activityFeedId: String? = "",

        val frontFileData: FileData? = null,
        val frontImage: ImageBitmap? = null,
        val backFileData: FileData? = null,
        val backImage: ImageBitmap? = null,
        val leftFileData: FileData? = null,
        val leftImage: ImageBitmap? = null,
        val rightFileData: FileData? = null,
        val rightImage: ImageBitmap? = null,
        val bottomFileData: FileData? = null,
        val bottomImage: ImageBitmap? = null,
        val receiptFileData: FileData? = null,
        val receiptImage: ImageBitmap? = null,
        val emptyUuid: Boolean = false,
        val deviceDeactivated: Boolean = false,

        val isUploadingTypes: List<BuybackImageType> = emptyList(),
        val imageErrors: Map<BuybackImageType, String> = mapOf(),
        val allowedExtensions: List<String> = emptyList(),
        val contractFileDialogOpened: Boolean = false,
        val isUploadingContractFile: Boolean = false,
        val contract: Contract? = null,
        val actualDiagnosticCredits: Int = 0,
        val showCreditsModal: Boolean = false,
        val diagnosticCredits: String = "",
        val creditValue: Double = 0.0,
        val validCredits: Boolean = true,
        val totalCreditsValue: String = "0.0",
        val diagnosticCreditsCurrency: DiagnosticCreditsCurrency = DiagnosticCreditsCurrency.FIXED_PRICE,
        val allowSubmitCredits: Boolean = true,
        val showSucceedSubmit: Boolean = false,
        val adCoinsToTradeIns: String = "10",
        val tradeInCost: Int = 0,
        val allowBack: Boolean = true,
        val isLoadingPayButton: Boolean = false,
        val additionalPhotos: List<FileData> = emptyList(),
        val helperIsInstalled: Boolean = false,
        val factoryResetStarted: Boolean = false,
        val factoryResetCompleted: Boolean = false,
        val agentWipeOk: Boolean = false,
        val testIsAndroid: Boolean = false,
        val tradeInStoreSettings: TradeinStoreSettings? = null,

        val isValidEmail: ErrorStatus = ErrorStatus.DISABLED,
        val voucherEmail: String = "",
        val acceptedPrice: Double = 0.0,
        val modal: TestThisDeviceScreenModel.Dialog? = null,
        val showDeviceCampaigns: Boolean = false,
        val deviceCampaignsColumns: List<TableColumn> = emptyList(),
        val campaign: TradeinDeviceCampaign? = null,
        val campaigns: List<TradeinDeviceCampaign> = emptyList(),
        val campaignsQuery: String = "",
        val campaignsClearQuery: Boolean = false,
        val campaignsLimit: Int = 10,
        val campaignsOffset: Int = 0,
        val campaignImei: String? = null,
        val campaignSerialNumber: String? = null,
        val campaignEan: String? = null,
        val campaignImeiValid: Boolean? = true,
        val campaignStep: CampaignStep = CampaignStep.Campaigns,
        val campaignImeiValidating: Boolean = false,
        val allowFetchMoreCampaignData: Boolean = true,
        val loading: Boolean = false,
        val deviceCapacity: DeviceModelCapacity? = null,
        val isTablet: Boolean = false,
        val showDeviceConfirmationAlert: Boolean = false,
        val allowSkipValidations: Boolean = false,
    )
}
