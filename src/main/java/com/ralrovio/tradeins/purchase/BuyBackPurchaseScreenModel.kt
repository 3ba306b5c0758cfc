/*
 * Drives the buyback purchase screen for one trade-in. It holds every screen value in one
 * immutable State, loads the buyback, contract, customer, photos, device test, capacity, credits
 * and campaigns into it, and exposes handlers the UI calls to edit fields, upload files,
 * factory-reset the device, send the contract, cancel and pay. In this file state changes only
 * through mutableState.update, and one-off messages to the UI go out as Events on
 * eventsMutableFlow. The init block starts several independent coroutines. The main one is an
 * ordered chain: buyback, then contract, photos and customer, then device test, capacity lookup
 * and a device-test runner. Package helpers receive this model and write the same state through
 * the internal accessors.
 */
package com.ralrovio.tradeins.purchase

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceModelCapacity
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes.CASH
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes.OTHER
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes.VOUCHER
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.BuybackImageType
import com.adcentral.client.model.tradeins.Contract
import com.adcentral.client.model.tradeins.ContractFile
import com.adcentral.client.model.tradeins.TradeinDeviceCampaign
import com.adcentral.client.model.tradeins.TradeinStoreSettings
import com.adcentral.localization.MR
import com.adcentral.localization.two.AR
import com.ralrovio.androiddevicetester.AndroidDeviceTester
import com.ralrovio.checkin.model.ErrorStatus
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.TableAlign
import com.ralrovio.checkin.model.TableColumn
import com.ralrovio.checkin.repository.android.AndroidDataRepository
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.repository.device.DeviceRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.pusher.PusherRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticRequestCreditsInfo
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.coroutines.launchIO
import com.ralrovio.iosdevicetester.ActivationState
import com.ralrovio.iosdevicetester.IosDeviceTester
import com.ralrovio.tradeins.buybacks.CampaignStep
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import org.jetbrains.skia.Image

/**
 * Lets the extensions and helper classes of this package write the state that Voyager keeps protected.
 */
internal val BuyBackPurchaseScreenModel.mutableState get() = writableState

/**
 * The initial State passes only tradeInsCount = 2; every other field takes its default, and those
 * defaults derive the placeholder buyback, paymentMethod and paymentType from the store,
 * organization and uuid given here. Parameters without val, such as pusherRepository and
 * deviceType, are read only during init. Repositories marked internal are also used by the helpers
 * that receive this model.
 */
class BuyBackPurchaseScreenModel(
    user: User,
    store: Store,
    organization: Organization,
    buybackUuid: String,
    pusherRepository: PusherRepository,
    internal val tradeInsRepository: TradeInsRepository,
    internal val customerRepository: CustomerRepository,
    internal val deviceDataRepository: DeviceDataRepository,
    private val androidDataRepository: AndroidDataRepository,
    internal val deviceRepository: DeviceRepository,
    internal val organizationRepository: OrganizationRepository,
    deviceType: DeviceTypes,
) : StateScreenModel<BuyBackPurchaseScreenModel.State>(State(user, store, organization, buybackUuid, tradeInsCount = 2)) {

    /**
     * Reads Voyager's protected mutableState from inside the class. The top-level mutableState
     * extension returns this value, so this class and the package helpers all write to the same
     * MutableStateFlow.
     */
    internal val writableState get() = mutableState

    /**
     * Created with no replay and no buffer. emit suspends until every current collector has taken
     * the event, and an event emitted while nothing collects is lost.
     */
    internal val eventsMutableFlow = MutableSharedFlow<Events>()
    /**
     * Read-only view for the UI, so only this model and its package can emit events.
     */
    val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()

    /**
     * Guards campaign paging. onFetchMoreCampaignItems uses tryLock, so a call made while another
     * fetch holds the lock returns at once instead of queueing a second offset change.
     */
    internal val campaignsMutex = Mutex()

    /**
     * Jobs that stopJobs cancels once waitForFactoryResetCompleted ends. Only the Android runner
     * started from init is added here; the iOS runner is launched without being tracked.
     */
    private val testingJobs = mutableListOf<Job>()

    enum class DeviceConnectionState {
        TESTING,
        APPROVED,
        DISABLED,
        NO_MATCH,
    }

    /**
     * In this file an iOS reset moves IDLE to STARTED (progress 10), then to SUCCESS or FAILED
     * (progress 50). A timed-out wait that still counts as wiped sets COMPLETED with progress 100.
     * A deactivated iOS device is set straight to COMPLETED during init.
     */
    enum class FactoryResetState {
        IDLE,
        STARTED,
        RESTARTED_DEVICE,
        COMPLETED,
        SUCCESS, // Factory Reset Successful
        FAILED,
    }

    /**
     * State lives in the MutableStateFlow behind StateScreenModel, which ignores a new value equal
     * to the current one. Because this is a data class, an update whose copy() changes nothing
     * does not recompose the screen. Defaults may read earlier parameters: buyback uses
     * buybackUuid and store.id, and the payment fields use organization.
     */
    data class State(
        val user: User,
        val store: Store,
        val organization: Organization,
        val buybackUuid: String = "",
        val buyback: BuyBack = BuyBack(-1, buybackUuid, createdAt = Clock.System.now(), storeId = store.id),
        val customer: Customer = Customer(0, 0, "", "1", ""),
        val test: DeviceTest? = null,
        val qrCode: ImageBitmap? = null,
        val paymentMethod: String = when (organization.tradeinGradingMode) {
            /**
             * STANDARD starts with no payment method chosen. CMR_MODE and ECO_MODE start on
             * "VOUCHER", the same choice paymentType makes for them below.
             */
            TradeinGradingModes.STANDARD -> ""
            TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> "VOUCHER"
        },
        val paymentType: TradeinPaymentsTransactionTypes = when (organization.tradeinGradingMode) {
            // Kept in step with paymentMethod: OTHER alongside the empty STANDARD method, VOUCHER
            // for the other two modes. updatePaymentMethod later sets both fields in one update.
            TradeinGradingModes.STANDARD -> TradeinPaymentsTransactionTypes.OTHER
            TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> TradeinPaymentsTransactionTypes.VOUCHER
        },
        val paymentDetails: String = "",
        val phoneCode: String = "",
        val phoneNumber: String = "",
        val deviceConnectionState: DeviceConnectionState = DeviceConnectionState.TESTING,
        val factoryResetState: FactoryResetState = FactoryResetState.IDLE,
        val contractStatus: ContractStatus = ContractStatus.Idle,
        val contractLink: String = "",
        val canSendContract: Boolean = false,
        val factoryResetProgress: Int = 0,
        val imageUploadDialog: BuybackImageType? = null,
        val activityFeedId: String? = null,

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
        val allowedExtensions: List<String> = listOf(
            "png",
            "jpg",
            "jpeg",
            "PNG",
            "JPG",
            "JPEG",
            "heic",
            "HEIC"
        ),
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
        val deviceCampaignsColumns: List<TableColumn> = listOf(
            TableColumn(title = MR.strings.device_model.localized(), width = 360.dp),
            TableColumn(
                title = MR.strings.capacity.localized(),
                width = 120.dp,
                align = TableAlign.CENTER
            ),
            TableColumn(
                title = AR.strings.super_value.localized(),
                width = 270.dp,
                align = TableAlign.CENTER
            ),
            TableColumn(
                title = "",
                width = 220.dp
            )
        ),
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

        val isRefreshing: Boolean = false,
        val pendingCount: Int = 0,
        val isLoading: Boolean = false,
        val searchQuery: String = "",
        val creditsAmount: Double = DiagnosticCreditsCurrency.getCurrencyValue(DiagnosticCreditsCurrency.USD),
        val isCreditsVisible: Boolean = true,
        val creditsText: String = "USD 0.00",
        val currency: DiagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
        val isCreditsLoading: Boolean = false,
        val hasCreditsError: Boolean = false,
        val tradeInsText: String = " 0 Trade-Ins",
        val tradeInsCount: Int,
        val isTradeInsVisible: Boolean = true,
        val isTradeInsLoading: Boolean = false,
        val tradeIns: List<BuyBack> = emptyList(),
        val isFinished: Boolean = false,
        val isCancelled: Boolean = false,
        val isPaid: Boolean = false,
        val isVerified: Boolean = false,
        val isTestRunning: Boolean = false,
        val storeSettings: TradeinStoreSettings? = null,
        val errorStatus: ErrorStatus = ErrorStatus.NONE,
        val errorMessage: String = "",
        val amount: Double = 0.0,
        val dialog: TestThisDeviceScreenModel.Dialog? = null,
        val isDeviceTested: Boolean = false,
        val campaignTitle: String = "",
        val isCampaignActive: Boolean = false,
        val pageSize: Int = 20,
        val pageIndex: Int = 0,
        val label: String? = null,
        val subtitle: String? = null,
        val hint: String? = null,
        val isSelected: Boolean? = null,
        val isStepCompleted: Boolean = false,
        val isStepEnabled: Boolean = true,
        val isStepSkipped: Boolean = false,
        val isCapacityKnown: Boolean = false,
        val isCapacitySet: Boolean = false,
        val isEditable: Boolean = false,

        val paymentReportSaved: Boolean = false,
        val showPaymentMethodSheet: Boolean = false,
        val showPaymentConfirmationSheet: Boolean = false,
        val buyBackWorkTicketId: Long? = null,

        val signedContractFiles: List<ContractFile> = emptyList(),
        val showContractPreviewDialog: Boolean = false,
        val previewingContractFile: ContractFile? = null,
        val showContractZoomDialog: Boolean = false,
        val zoomingContractFile: ContractFile? = null
    ) {
        // Only Signed counts as having a contract. Sent and Seen give false here, and contractFile
        // below gives null for them.
        val hasContract get() = contractStatus is ContractStatus.Signed
        val contractFile get() = (contractStatus as? ContractStatus.Signed)?.files

        // An empty, not-yet-loaded State, with a placeholder for every field. The placeholders are kept consistent: emptyUuid is true while buybackUuid is empty,
        // and the three flows start at TESTING, IDLE and Idle. Campaign paging starts at offset 0 with
        // a page size of 20, and allowFetchMoreCampaignData starts true so the first fetch can run.
        // factoryResetProgress starts at 1, not 0.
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
            allowSkipValidations = false,
            tradeInsCount = 0,
        )
    }

    /**
     * In this file Idle becomes Sent when the loaded buyback has contractNotifiedAt while the
     * status is still Idle. It becomes Seen when contractSeen is set, and Signed, carrying the
     * files, when the fetched contract is signed. onSendContract moves Sent back to Idle, and
     * onInitialContractStatus resets any status to Idle.
     */
    sealed class ContractStatus {
        data object Idle : ContractStatus()
        data object Sent : ContractStatus()
        data class Signed(val files: List<ContractFile>) : ContractStatus()
        data object Seen : ContractStatus()
    }

    /**
     * One-shot messages for the screen, collected from eventsFlow. Notification and
     * GlobalNotification both default to SUCCESS. In this file OnCancel comes from
     * onCancelTradeIn, and OnPayNow from the pay flow.
     */
    sealed class Events {
        data object OnPayNow : Events()
        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS
        ) : Events()

        data class GlobalNotification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS
        ) : Events()

        data object OnCancel : Events()
    }

    /**
     * Each launchDefault block is a separate coroutine in screenModelScope, so the blocks run
     * alongside each other with no set order between them. Only the isTablet update below takes
     * effect before the constructor returns.
     */
    init {
        screenModelScope.launchDefault {
            initialLoad(organization)
        }
        // Launches its own coroutine, so the credit count arrives independently of the buyback
        // load.
        getAdCentralCredits()

        // getCampaigns reads isTablet to choose between the TABLET and SMARTPHONE device types in
        // its search.
        mutableState.update { it.copy(isTablet = deviceType == DeviceTypes.TABLET) }

        screenModelScope.launchDefault {
            // Kept apart from the main load so push messages for this buyback are handled while
            // the rest is still loading.
            watchPusher(pusherRepository, buybackUuid)
        }

        screenModelScope.launchDefault {
            mutableState.update {
                // Fetched from the uuid alone, so the link does not wait for the buyback to load.
                it.copy(contractLink = tradeInsRepository.getContractLink(buybackUuid))
            }
        }

        screenModelScope.launchDefault {
            // distinctUntilChanged makes validatePhone run only when the phone code or number
            // differs, not on every state update.
            PhonePairFlow(state).distinctUntilChanged().onEach {
                validatePhone(it)
            }.collect()
        }

        screenModelScope.launchDefault {
            // Start of the main load chain. Every later step in this coroutine depends on this
            // buyback, so when it is null the chain stops after the error notification. No
            // contract, photos, customer, test or capacity are then loaded.
            val buyback = tradeInsRepository.getBuyBack(buybackUuid)
            if (buyback == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.failed_load_tradein.localized(),
                        type = NotificationType.ERROR
                    )
                )
                return@launchDefault
            }

            // Worked cases for contractStatus. Notified while the status is Idle gives Sent, even
            // if contractSeen is also true, because that branch is checked first. Not notified but
            // contractSeen gives Seen. Otherwise the current status is kept. The phone fields seed
            // the phone pipeline in init, and acceptedPrice starts at the full buyback cost.
            mutableState.update {
                it.copy(
                    buyback = buyback,
                    contractStatus = if (buyback.contractNotifiedAt != null && it.contractStatus == ContractStatus.Idle) {
                        ContractStatus.Sent
                    } else if (buyback.contractSeen) {
                        ContractStatus.Seen
                    } else {
                        it.contractStatus
                    },
                    phoneCode = buyback.countryPhoneNotified ?: "",
                    phoneNumber = buyback.phoneNotified ?: "",
                    acceptedPrice = buyback.cost
                )
            }

            // Runs after the update above, so a signed contract replaces the Sent or Seen status
            // just chosen with Signed.
            fetchContract(buyback)

            // Returns at once because fetchImages launches its own coroutine. Photos then load
            // alongside the customer and test steps below.
            fetchImages(buyback)

            // The await follows immediately, so this coroutine waits for loadCustomer to finish
            // before it fetches the test.
            async {
                loadCustomer(buyback)
            }.await()

            // Set inside the update lambda. MutableStateFlow.update may run the lambda more than
            // once when writes collide, and this flag only ever moves to true, so a rerun gives
            // the same result.
            var testIsAndroid = false

            // In MANUAL mode no test is fetched. test stays null, so no capacity lookup happens
            // and no test runner is started below.
            if (organization.tradeinMode != TradeinModes.MANUAL) {
                val test = tradeInsRepository.getTradeInTest(
                    storeId = state.value.store.id,
                    testId = buyback.testId,
                    buybackId = buyback.id
                )

                if (test == null) {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            title = MR.strings.unexpected_error.localized(),
                            message = MR.strings.failed_load_test.localized(),
                            type = NotificationType.ERROR
                        )
                    )
                } else {
                    // The test, its reset state and the deactivation flag are written in one
                    // update, so the screen never shows a test without its matching reset state.
                    mutableState.update {
                        var deviceDeactivated = false
                        val factoryResetState = when (test) {
                            is DeviceTest.Android -> {
                                testIsAndroid = true
                                it.factoryResetState
                            }

                            is DeviceTest.IOS -> {
                                // An iOS device that reports the DEACTIVATED activation state is
                                // treated as already wiped: factoryResetState becomes COMPLETED
                                // and deviceDeactivated becomes true. Android and manual tests
                                // keep the current reset state.
                                if (ActivationState.fromString(test.deviceStatusInfo.activationState ?: "") == ActivationState.DEACTIVATED) {
                                    deviceDeactivated = true
                                    FactoryResetState.COMPLETED
                                } else {
                                    it.factoryResetState
                                }
                            }

                            is DeviceTest.Manual -> it.factoryResetState
                        }
                        it.copy(
                            test = test,
                            factoryResetState = factoryResetState,
                            deviceDeactivated = deviceDeactivated,
                            testIsAndroid = testIsAndroid
                        )
                    }

                    // Only the automated modes use a test for the capacity search. A manufacturer
                    // other than "APPLE", compared in upper case, expects an Android test; "APPLE"
                    // expects an iOS test. A test of the other kind fails the safe cast and gives
                    // null, as do all other modes. A null deviceTest searches with capacity 0 and
                    // model number "".
                    val deviceTest = when (state.value.buyback.tradeinMode) {
                        TradeinModes.AUTOMATED_ALL, TradeinModes.AUTOMATED_IOS, TradeinModes.AUTOMATED_TEST -> {
                            if (state.value.buyback.deviceManufacturer.uppercase() != "APPLE") {
                                state.value.test as? DeviceTest.Android
                            } else {
                                state.value.test as? DeviceTest.IOS
                            }
                        }

                        else -> null
                    }
                    // Uses the memory from the test's basic info, and 0 when that memory is null.
                    val capacitySearch = (when (deviceTest) {
                        is DeviceTest.Android -> deviceTest.deviceBasicInfo.memory
                        is DeviceTest.IOS -> deviceTest.deviceBasicInfo.memory
                        else -> 0
                    } ?: 0)

                    val modelSearch = state.value.buyback.deviceModel
                    val manufacturerSearch = state.value.buyback.deviceManufacturer
                    // May be null for either test type; the fallback lookup below passes "" in
                    // that case.
                    val modelNumberSearch = when (deviceTest) {
                        is DeviceTest.Android -> deviceTest.deviceBasicInfo.modelNumber
                        is DeviceTest.IOS -> deviceTest.deviceBasicInfo.modelNumber
                        else -> ""
                    }

                    // Any throw is only printed, and deviceCapacity keeps its previous value, null
                    // unless something else has set it.
                    try {
                        // Falls back to the model number when the model name finds no capacity
                        val deviceCapacity = (
                            deviceRepository.getDeviceModelCapacity(modelSearch, manufacturerSearch, capacitySearch) ?:
                            deviceRepository.getDeviceModelCapacity(modelNumberSearch ?: "", manufacturerSearch, capacitySearch)
                            )
                        mutableState.update {
                            it.copy(deviceCapacity = deviceCapacity)
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }

            // Reads the test back from state, so only a test stored by the update above starts a
            // runner. The Android runner's job goes into testingJobs so stopJobs can cancel it.
            // Manual tests and a null test start nothing.
            when (val test = state.value.test) {
                is DeviceTest.Android -> {
                    val udid = test.deviceBasicInfo.udid ?: ""
                    testingJobs.add(screenModelScope.launchDefault {
                        udidTest(udid)
                    })
                }

                is DeviceTest.IOS -> {
                    screenModelScope.launchDefault {
                        iosTest(buyback)
                    }
                }

                else -> {}
            }
        }

        // The campaign pipeline runs for the whole life of the model. It waits until both
        // projections have emitted once, then runs loadCampaigns for each new pair.
        screenModelScope.launchDefault {
            // Recomputes whenever either projection changes; mapLatest cancels a still-running
            // loadCampaigns as soon as a newer combined value arrives.
            state.campaignsQueries().distinctUntilChanged().combine(
                state.hasDeviceCapacity().distinctUntilChanged()
            ) { query, hasCapacity ->
                pairQueryWithCapacity(query, hasCapacity)
            }.mapLatest {
                loadCampaigns(it)
            }.collect()
        }
    }

    // The start-up steps above run through the helpers of this package.
    private suspend fun initialLoad(organization: Organization) {
        // Applies the organization before the store settings, and that order is kept by running
        // both in one coroutine.
        applyOrganization(organization)
        // Reads the uuid from state, which still holds the value the constructor passed in,
        // because no code in this file changes buybackUuid.
        applyStoreSettings(state.value.buybackUuid)
    }

    /**
     * Suspends for as long as subscribe does, inside its own init coroutine, so it ends at the
     * latest when screenModelScope is cancelled.
     */
    private suspend fun watchPusher(pusherRepository: PusherRepository, buybackUuid: String) =
        BuyBackPushSubscriber(pusherRepository, buybackUuid, this).subscribe()

    /**
     * A new PhoneValidationUpdater is built for each distinct code and number pair that reaches
     * it.
     */
    private suspend fun validatePhone(phone: Pair<String, String>) = PhoneValidationUpdater(this).validate(phone)

    private fun Flow<State>.campaignsQueries() = CampaignsQueryFlow(this)

    private fun Flow<State>.hasDeviceCapacity() = DeviceCapacityFlow(this)

    /**
     * Called through the invoke operator of a fresh PairWithFlag; the result becomes the value
     * mapLatest hands to loadCampaigns.
     */
    private suspend fun pairQueryWithCapacity(query: String, hasCapacity: Boolean) = PairWithFlag()(query, hasCapacity)

    /**
     * A fresh CampaignsLoader for each pair. Because it runs under mapLatest, a newer query or
     * capacity value cancels this call while it is still suspended.
     */
    private suspend fun loadCampaigns(queryAndCapacity: Pair<String, Boolean>) = CampaignsLoader(this)(queryAndCapacity)

    private suspend fun loadCustomer(buyback: BuyBack) = CustomerLoader(this, buyback).run()

    private suspend fun udidTest(udid: String) = ExternalDiagnosticTestRunner(this, udid).run()

    private suspend fun iosTest(buyback: BuyBack) = ConnectedDeviceTestRunner(this, buyback).run()

    /**
     * Stores whatever contract is found, signed or not. A signed contract sets Signed with its
     * files; an unsigned one keeps the current status. A null result leaves state unchanged.
     */
    internal suspend fun fetchContract(buyback: BuyBack) {
        tradeInsRepository.getContractByBuybackId(buyback.id)?.let { contract ->
            mutableState.update {
                it.copy(
                    contractStatus = if (contract.signed) {
                        ContractStatus.Signed(contract.files)
                    } else {
                        it.contractStatus
                    },
                    contract = contract
                )
            }
        }
    }

    private fun fetchImages(buyback: BuyBack) {

        // Only a Photo entry is used; any other kind of entry, an empty list or a null response
        // loads no images.
        screenModelScope.launchDefault {
            // Only the most recent activity feed entry is looked at
            tradeInsRepository.getBuyBackActivityFeeds(buyback.id, 0, 1)
                ?.firstOrNull()?.feedData
                ?.let { activityFeedItem ->
                    when (activityFeedItem) {
                        is BuyBackActivityFeedItem.Photo -> {
                            // Saving the feed id lets getOrCreateActivityFeed reuse this feed when
                            // photos are saved, instead of creating another one.
                            mutableState.update { it.copy(activityFeedId = activityFeedItem.id) }

                            // The destructuring keeps only the first and fourth components, the
                            // image id and its type; images without a type are skipped. fetchImage
                            // downloads each one with fileData left null, so the matching FileData
                            // field stays null and saveUploadedTradeInImages does not send these
                            // images again.
                            for ((id, _, _, type) in activityFeedItem.images) {
                                type?.let { fetchImage(it, id) }
                            }
                        }

                        else -> {}
                    }
                }
        }
    }

    /**
     * Cancels every tracked job. The list itself is not cleared, so cancelled jobs stay in it.
     */
    private fun stopJobs() {
        testingJobs.forEach {
            it.cancel()
        }
    }

    /**
     * Reloads the buyback and contract status only. Customer, test, photos, phone fields and
     * acceptedPrice keep their current values.
     */
    fun onRefresh() {
        screenModelScope.launchDefault {
            val tradeIn =
                tradeInsRepository.getBuyBack(
                    uuid = state.value.buybackUuid
                )

            if (tradeIn== null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.failed_load_tradein.localized(),
                        type = NotificationType.ERROR
                    )
                )
                return@launchDefault
            }
            // Uses the same rules as the first load. Because it reads state.value before the
            // update, a status change that lands during the fetch can be overwritten by the update
            // below.
            var contractStatus =
                if (tradeIn.contractNotifiedAt != null &&
                    state.value.contractStatus == ContractStatus.Idle
                )
                    ContractStatus.Sent
                else if (tradeIn.contractSeen) ContractStatus.Seen
                else state.value.contractStatus

            // A signed contract turns the status into Signed with its files. The contract is
            // stored in its own update, before the buyback and status update that follows.
            tradeInsRepository.getContractByBuybackId(tradeIn.id)?.let { contract ->
                contractStatus =
                    if (contract.signed) ContractStatus.Signed(contract.files) else contractStatus
                mutableState.update { it.copy(contract = contract) }
            }
            mutableState.update { it.copy(buyback = tradeIn, contractStatus = contractStatus) }
        }
    }

    // The whole purchase runs in payNow (BuyBackPurchaseScreenModelOnPayNow.kt), which emits
    // Events.OnPayNow once everything is saved.
    fun onPayNow() {
        screenModelScope.launchDefault {
            payNow()
        }
    }

    /**
     * Method and type change together first; acceptedPrice is then derived from the current
     * buyback cost. Example with a cost of 200: VOUCHER or OTHER give 200, CASH gives 180. Any
     * other type, such as NONE, leaves acceptedPrice at its previous value.
     */
    fun updatePaymentMethod(paymentMethod: String, type: TradeinPaymentsTransactionTypes) {
        mutableState.update {
            it.copy(paymentMethod = paymentMethod, paymentType = type)
        }
        when (type) {
            VOUCHER, OTHER -> {
                mutableState.update {
                    it.copy(
                        acceptedPrice = state.value.buyback.cost
                    )
                }
            }

            CASH -> {
                // Cash payouts are 90% of the buyback cost
                val discount = state.value.buyback.cost * 0.9
                mutableState.update {
                    it.copy(
                        acceptedPrice = discount
                    )
                }
            }

            else -> {}
        }
    }

    fun updatePaymentDetails(paymentDetails: String) {
        mutableState.update {
            it.copy(paymentDetails = paymentDetails)
        }
    }

    /**
     * Each change reaches the phone pipeline in init, which validates only when the code or number
     * actually differs.
     */
    fun updatePhoneCode(phoneCode: String) {
        mutableState.update {
            it.copy(phoneCode = phoneCode)
        }
    }

    fun updatePhoneNumber(phoneNumber: String) {
        mutableState.update {
            it.copy(phoneNumber = phoneNumber)
        }
    }

    /**
     * Picks the reset for the stored test type. Both branches read the test again themselves and
     * return when it no longer matches.
     */
    fun onFactoryReset() {
        // Any other test type leaves the state unchanged.
        when(state.value.test) {
            is DeviceTest.Android -> {
                onAndroidFactoryReset()
            }
            is DeviceTest.IOS -> {
                onIosFactoryReset()
            }
            else -> {
                return
            }
        }
    }

    /**
     * runBlocking holds the calling thread until onHideDeviceConfirmationAlertJob returns. Only
     * after that is the reset marked FAILED and the alert hidden. A non-Android test leaves state
     * unchanged.
     */
    fun onHideDeviceConfirmationAlert() {
        when (val result = state.value.test) {
            is DeviceTest.Android -> {
                val deviceUuid = result.deviceBasicInfo.udid ?: ""
                runBlocking {
                    onHideDeviceConfirmationAlertJob(deviceUuid)
                }
                mutableState.update {
                    it.copy(
                        factoryResetState = FactoryResetState.FAILED,
                        showDeviceConfirmationAlert = false
                    )
                }
            }

            else -> {
                return
            }
        }
    }

    /**
     * Progress goes to 10 and then 30, with one second and half a second of delay before the erase
     * call runs. Exit code 0 gives SUCCESS and any other code gives FAILED; progress is 50 in both
     * cases.
     */
    private fun onIosFactoryReset() {
        when (val result = state.value.test) {
            is DeviceTest.IOS -> {
                val deviceUuid = result.deviceBasicInfo.udid ?: ""
                screenModelScope.launchDefault {
                    mutableState.update {
                        it.copy(
                            factoryResetState = FactoryResetState.STARTED,
                            factoryResetProgress = 10
                        )
                    }
                    delay(1000L)
                    mutableState.update {
                        it.copy(
                            factoryResetProgress = 30
                        )
                    }
                    delay(500L)
                    val exitCode = IosDeviceTester.eraseDevice(deviceUuid)
                    mutableState.update {
                        it.copy(
                            factoryResetState = when {
                                exitCode == 0 -> FactoryResetState.SUCCESS
                                else -> FactoryResetState.FAILED
                            },
                            factoryResetProgress = 50
                        )
                    }
                }
            }

            else -> {
                return
            }
        }

    }

    /**
     * STARTED with progress 10 is set synchronously, before the job coroutine starts, so the
     * screen shows the reset as started at once.
     */
    private fun onAndroidFactoryReset() {
        when (val result = state.value.test) {
            is DeviceTest.Android -> {
                val deviceUuid = result.deviceBasicInfo.udid ?: ""
                val androidTest = state.value.test as? DeviceTest.Android ?: return
                // Only a whole-number string parses, for example "13" gives 13; "13.1", a null
                // version or any other text gives null.
                val osVersion =
                    androidTest.deviceBasicInfo.osVersion?.toIntOrNull()
                mutableState.update {
                    it.copy(
                        factoryResetState = FactoryResetState.STARTED,
                        factoryResetProgress = 10
                    )
                }
                screenModelScope.launchDefault {
                    // The five flags are applied in order, and each later block overrides the
                    // earlier ones. With androidFactoryResetJob, completed true gives (true,
                    // false, false, false, true), which ends at SUCCESS with progress 50.
                    // Completed false gives all false, which ends at FAILED.
                    val (success, cancelled, unlocked, archive, ackForm) = androidFactoryResetJob(
                        deviceUuid = deviceUuid,
                        screenModel = this@BuyBackPurchaseScreenModel,
                        osVersion = osVersion,
                    )
                    if (!success) {
                        mutableState.update {
                            it.copy(
                                factoryResetState = FactoryResetState.FAILED
                            )
                        }
                    }

                    if (cancelled) {
                        mutableState.update {
                            it.copy(
                                factoryResetState = FactoryResetState.IDLE,
                                factoryResetProgress = 0
                            )
                        }
                    }

                    if (unlocked) {
                        mutableState.update {
                            it.copy(
                                factoryResetState = FactoryResetState.RESTARTED_DEVICE,
                                factoryResetProgress = 10
                            )
                        }
                    }

                    if (archive) {
                        mutableState.update {
                            it.copy(
                                factoryResetState = FactoryResetState.IDLE,
                                factoryResetProgress = 0
                            )
                        }
                    }
                    if (ackForm) {
                        mutableState.update {
                            it.copy(
                                factoryResetState = FactoryResetState.SUCCESS,
                                factoryResetProgress = 50
                            )
                        }
                    }
                }
            }

            else -> {
                return
            }
        }
    }

    // Runs the helper reset (OnAndroidFactoryReset.kt). A reset that the helper completed is
    // acknowledged; one that ended FAILED is not a success. It reports no cancel, unlock or archive.
    private suspend fun androidFactoryResetJob(
        deviceUuid: String,
        screenModel: BuyBackPurchaseScreenModel,
        osVersion: Int?,
    ): List<Boolean> {
        // Calls the two-argument reset for this model. The flags below are read from state only
        // after it returns.
        screenModel.onAndroidFactoryReset(deviceUuid, osVersion)
        // True only when the helper marked the reset completed and the state did not end FAILED.
        val completed = state.value.factoryResetCompleted && state.value.factoryResetState != FactoryResetState.FAILED
        // The order matches the destructuring in onAndroidFactoryReset: success, cancelled,
        // unlocked, archive, ackForm.
        return listOf(completed, false, false, false, completed)
    }

    /**
     * Runs only for an Android test. It marks the reset STARTED and sends the device to the
     * bootloader before any watching begins.
     */
    internal suspend fun factoryRestByFastboot() {
        val test = state.value.test
        if (test !is DeviceTest.Android) {
            return
        }
        val deviceId = test.deviceBasicInfo.udid ?: ""

        mutableState.update {
            it.copy(factoryResetState = FactoryResetState.STARTED)
        }

        AndroidDeviceTester.enterBootloaderDevice(deviceId)

        // coroutineScope returns only when both children have finished. The method therefore waits
        // for the logcat collection to end as well as for the completion wait.
        coroutineScope {
            launch {
                // Reads the udid from state again instead of using deviceId; both come from the
                // same test unless the test changed in between.
                getExternalDiagnosticTest((state.value.test as? DeviceTest.Android)?.deviceBasicInfo?.udid ?: "")
            }

            launch {
                waitForFactoryResetCompleted(isFastboot = true)
            }
        }
    }

    /**
     * Polls factoryResetCompleted once per second until the timeout. Examples: a Samsung device
     * outside fastboot gets 5 minutes, a non-Samsung device reporting 512 for memory gets 1
     * minute, and fastboot always gets 1 minute. When completion is seen in time this method
     * writes no state itself.
     */
    internal suspend fun waitForFactoryResetCompleted(isFastboot: Boolean = false) {
        val test = state.value.test
        // Android/Samsung and Android/* with RAM >= 1000MB on standard mode get a longer timeout
        val longer = when (test) {
            is DeviceTest.Android -> {
                (test.deviceBasicInfo.brand?.uppercase() == "SAMSUNG"
                        || (test.deviceBasicInfo.memory ?: 0) >= 1000) && !isFastboot
            }
            else -> false
        }


        // Completion inside the window gives true, and timing out gives null, which selects the
        // when branch below.
        withTimeoutOrNull(if (longer) 5.minutes else 1.minutes) {
            while (!state.value.factoryResetCompleted) {
                delay(1000)
            }
            true
        } ?: when {
            (!longer || !state.value.agentWipeOk) -> {
                mutableState.update { it.copy(factoryResetState = FactoryResetState.FAILED, factoryResetProgress = 50) }
            }

            else -> {
                mutableState.update {
                    it.copy(
                        factoryResetCompleted = true,
                        factoryResetState = FactoryResetState.COMPLETED,
                        factoryResetProgress = 100
                    )
                }
            }
        }

        // Runs after success and after timeout alike, cancelling the tracked test runners.
        stopJobs()
    }

    internal suspend fun getExternalDiagnosticTest(udid: String) {
        // Collects the logcat events for this udid and discards each one. The call suspends for as
        // long as the flow keeps running.
        androidDataRepository.watchLogcatEvents(uuid = udid).collect { }
    }

    /**
     * Only Idle and Sent act here; Signed and Seen do nothing. From Idle it sends the contract
     * with the number reduced to digits, so "(555) 123-4567" becomes "5551234567". A null result
     * gives a warning and false gives an error. True emits nothing and leaves the status as it is.
     * From Sent it returns to Idle without a network call.
     */
    fun onSendContract() {
        screenModelScope.launchIO {
            when {
                state.value.contractStatus == ContractStatus.Idle -> {
                    val isSent = tradeInsRepository.sendContract(
                        state.value.buybackUuid,
                        state.value.phoneCode,
                        state.value.phoneNumber.filter { it.isDigit() }
                    )
                    if (isSent == null) {
                        eventsMutableFlow.emit(
                            Events.Notification(
                                MR.strings.unexpected_error.localized(),
                                MR.strings.contract_signed_already.localized(),
                                NotificationType.WARNING,
                            )
                        )
                    } else if (!isSent) {
                        eventsMutableFlow.emit(
                            Events.Notification(
                                MR.strings.unexpected_error.localized(),
                                MR.strings.failed_send_contract.localized(),
                                NotificationType.ERROR,
                            )
                        )
                    }
                }

                state.value.contractStatus == ContractStatus.Sent -> {
                    mutableState.update { it.copy(contractStatus = ContractStatus.Idle) }
                }
            }
        }
    }

    /**
     * Passing null closes the dialog.
     */
    fun openUploadDialog(type: BuybackImageType?) = mutableState.update { it.copy(imageUploadDialog = type) }

    // Creates a photo activity feed for the buyback when the state has none yet.
    private suspend fun getOrCreateActivityFeed(): String? {
        // A feed id already in state, from fetchImages or an earlier save, is reused.
        val id = state.value.activityFeedId
        if (id != null) {
            return id
        }

        // Creates a Photo entry with empty text fields and no images; the photos are attached
        // afterwards by createBuybackImageUpload.
        val response = tradeInsRepository.createBuyBackActivityFeed(
            state.value.buyback.id,
            BuyBackActivityFeedItem.Photo("", "", emptyList(), state.value.buyback.storeId),
            state.value.user.id,
            state.value.buyback.storeId
        )
        // A null response gives null. Otherwise the new entry's id is returned as the feed id.
        return response?.id
    }

    /**
     * With fromDb true, imageFileId must be non-null; with fromDb false, fileData must be
     * non-null. The !! throws a NullPointerException otherwise. Null content leaves state
     * unchanged. The bytes are decoded through Skia into a Compose bitmap.
     */
    internal suspend fun fetchImage(
        type: BuybackImageType,
        imageFileId: String? = null,
        fromDb: Boolean = true,
        fileData: FileData? = null
    ) {
        val content = if (fromDb) {
            tradeInsRepository.getBuybackImage(imageFileId!!)
        } else {
            fileData!!.content
        }
        if (content != null) {
            val imageBitmap = Image.makeFromEncoded(content).toComposeImageBitmap()
            // The FileData for the type is replaced too: it becomes null for images read from the
            // server, and the local file for new uploads. Only local files are later sent by
            // saveUploadedTradeInImages.
            mutableState.update {
                when (type) {
                    BuybackImageType.FRONT -> it.copy(frontFileData = fileData, frontImage = imageBitmap)
                    BuybackImageType.BACK -> it.copy(backFileData = fileData, backImage = imageBitmap)
                    BuybackImageType.LEFT -> it.copy(leftFileData = fileData, leftImage = imageBitmap)
                    BuybackImageType.RIGHT -> it.copy(rightFileData = fileData, rightImage = imageBitmap)
                    BuybackImageType.BOTTOM -> it.copy(bottomFileData = fileData, bottomImage = imageBitmap)
                    BuybackImageType.RECEIPT -> it.copy(receiptFileData = fileData, receiptImage = imageBitmap)
                    BuybackImageType.UNKNOWN__ -> it
                }
            }
        }
    }

    fun onUploadImage(
        type: BuybackImageType,
        files: List<FileData>
    ) {
        // Launches uploadImages and returns at once; nothing here waits for the upload to finish.
        screenModelScope.launchDefault {
            uploadImages(
                files = files,
                type = type
            )
        }
    }

    /**
     * The error for this type is cleared first, so a valid file removes an earlier message. The
     * extension check is an exact match against allowedExtensions, so "Jpg" fails while "jpg" and
     * "JPG" pass. Examples: photo.gif at 1 MB fails on format, and photo.jpg at 6 MB fails on
     * size. Returns true when no message is left.
     */
    fun verifyFilesUploading(file: FileData, type: BuybackImageType): Boolean {
        val imageErrorsMap = state.value.imageErrors.toMutableMap()
        imageErrorsMap[type] = ""
        if (!state.value.allowedExtensions.contains(file.extension)) imageErrorsMap[type] = "${file.name} \n${MR.strings.please_use_image_formats.localized()}"
        // A size error replaces an extension error for the same image
        if (file.sizeMb > 5.0) imageErrorsMap[type] = "${file.name} \n${MR.strings.file_size_exceeds.localized(args = arrayOf("5MB"))}"
        mutableState.update { it.copy(imageErrors = imageErrorsMap) }
        return imageErrorsMap[type].isNullOrEmpty()
    }

    /**
     * Both opening and closing clear imageUploadDialog, so the image upload dialog never stays
     * open beside this one.
     */
    fun toggleContractFileDialog(open : Boolean) {
        mutableState.update { it.copy(contractFileDialogOpened = open) }
        openUploadDialog(null)
    }

    fun onUploadContractFIle(files: List<FileData>){
        screenModelScope.launchDefault {
            // At most 4 additional photos are kept; the surplus is reported to the user
            val actualAdditionalPhotos = state.value.additionalPhotos.toMutableList()
            // Example: with 1 photo kept and 5 files picked, 3 slots are free and 2 files are
            // over. The error names 2, and only the first 3 files are checked below.
            val maxNumberOfFiles = 4 - actualAdditionalPhotos.size
            val numberOfFilesNotUploaded = files.size - maxNumberOfFiles

            if(numberOfFilesNotUploaded>0){
                eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(),
                    MR.plurals.error_uploading_more_than_4_photos.localized(quantity = numberOfFilesNotUploaded, args = arrayOf(numberOfFilesNotUploaded)) , NotificationType.ERROR))
            }

            // When all 4 slots are taken, the error above is the only result and the list is left
            // unchanged.
            if(maxNumberOfFiles==0){
                return@launchDefault
            }

            val filteredFiles = if(files.size > maxNumberOfFiles) files.take(maxNumberOfFiles) else files

            // Each file needs an allowed extension and at most 2 MB, a tighter size limit than the
            // 5 MB used for trade-in images. Each rejected file gets its own notification and is
            // left out of the list.
            filteredFiles.forEach{
                val isAllowedExtension = state.value.allowedExtensions.contains(it.extension)
                val isLessThan2Mb = it.sizeMb <= 2.0

                if(isAllowedExtension && isLessThan2Mb) {
                    actualAdditionalPhotos.add(it)
                }else{
                    val errorMsg = if(!isAllowedExtension) MR.strings.please_use_image_formats.localized()
                    else MR.strings.file_size_exceeds.localized(args = arrayOf("2MB"))
                    eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), errorMsg , NotificationType.ERROR))
                }
            }
            mutableState.update { it.copy(additionalPhotos = actualAdditionalPhotos.toList()) }
        }
    }

    fun onCreditsClick(open: Boolean){
        mutableState.update { it.copy(showCreditsModal = open) }
    }

    /**
     * Resets the whole credits form to USD. creditValue is set back to the USD unit value, and the
     * total to "USD 0.00".
     */
    fun onCloseCreditsModal(){
        mutableState.update { it.copy(showCreditsModal = false, diagnosticCredits = "", creditValue = DiagnosticCreditsCurrency.getCurrencyValue(DiagnosticCreditsCurrency.USD), validCredits = true, totalCreditsValue = "USD 0.00", diagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD, showSucceedSubmit = false) }
    }

    /**
     * For valid credits the modal closes and the success message shows before the request is sent,
     * and the request's result is not checked. For invalid credits only validCredits turns false
     * and the modal stays open.
     */
    fun onRequestCredits(){
        if(areCreditsValid()){
            mutableState.update { it.copy(showCreditsModal = false, showSucceedSubmit = true) }
            screenModelScope.launchDefault {
                tradeInsRepository.requestAdCentralCredits(DiagnosticRequestCreditsInfo(state.value.user.id,
                    state.value.store.verifiedId(),
                    state.value.store.organizationId,
                    "${state.value.user.firstName} ${state.value.user.lastName}",
                    state.value.user.email,
                    state.value.store.email,
                    state.value.diagnosticCredits,
                    state.value.totalCreditsValue,
                    state.value.store.name))
            }
        }else{
            mutableState.update { it.copy(validCredits = false) }
        }
    }

    fun onCreditsChange(value: String) {
        val intValue = value.toIntOrNull()
        val currency = DiagnosticCreditsCurrency.getCurrencyName(state.value.diagnosticCreditsCurrency)
        mutableState.update {
            if (null != intValue && value.isNotEmpty()) {
                val cost = intValue * state.value.creditValue
                val costRoundTwoDecimal = (cost * 100.0).roundToInt() / 100.0
                val tradeIns = when (intValue) {
                    0 -> "0"
                    else -> (intValue / state.value.tradeInCost).toDouble().roundToInt().toString()
                }
                it.copy(
                    diagnosticCredits = value,
                    validCredits = true,
                    totalCreditsValue = currency + " " + costRoundTwoDecimal,
                    allowSubmitCredits = true,
                    adCoinsToTradeIns = " " + tradeIns + " Trade-Ins"
                )
            } else {
                it.copy(
                    totalCreditsValue = currency + " 0.00",
                    diagnosticCredits = "",
                    allowSubmitCredits = false,
                    adCoinsToTradeIns = " 0 Trade-Ins"
                )
            }
        }
    }

    /**
     * Resets the status from any value, including Signed, back to Idle.
     */
    fun onInitialContractStatus() {
        mutableState.update {
            it.copy(contractStatus = ContractStatus.Idle)
        }
    }

    // Credits must be a non-zero multiple of 50
    private fun areCreditsValid(): Boolean =
        with(state.value.diagnosticCredits.toIntOrNull()) {
            // Examples: "100" is valid; "75", "0" and "abc" are not. A non-numeric string gives
            // null, and null rem 50 is not 0.
            this?.rem(50) == 0 && this != 0
        }

    /**
     * Success stores the credit count. Error emits a notification and leaves
     * actualDiagnosticCredits as it was.
     */
    private fun getAdCentralCredits() {
        screenModelScope.launchDefault {
            when (val response =
                organizationRepository.findDiagnosticCredits(state.value.store.verifiedId(), state.value.store.organizationId)) {
                is DiagnosticCreditsResponse.Success ->{
                    mutableState.update {
                        it.copy(
                            actualDiagnosticCredits = response.diagnosticCredits
                        )
                    }
                }
                is DiagnosticCreditsResponse.Error -> {
                    // With no error message in the response, the message is an empty string.
                    eventsMutableFlow.emit(
                        Events.Notification(
                            title = MR.strings.unexpected_error.localized(),
                            message = response.data?.message.orEmpty(),
                            type = NotificationType.ERROR
                        )
                    )
                }
            }
        }
    }


    internal suspend fun saveUploadedTradeInImages() {
        val allImages = listOf(
            state.value.frontFileData,
            state.value.backFileData,
            state.value.leftFileData,
            state.value.rightFileData,
            state.value.bottomFileData,
            state.value.receiptFileData
        )
        // Returns when all six FileData fields are null. Images loaded from the server keep a null
        // FileData, so they alone never start a save.
        if(allImages.none { it !== null }) return

        // Reuses the stored feed or creates a new one. Without a feed id, none of the images can
        // be attached, so the method stops after one error.
        val feedId = getOrCreateActivityFeed()
        if(feedId === null){
            eventsMutableFlow.emit(
                Events.Notification(
                    MR.strings.unexpected_error.localized(),
                    MR.strings.failed_create_activity_feed.localized(),
                    NotificationType.ERROR
                )
            )
            return
        }

        // Stored so a later save reuses this feed instead of creating another.
        mutableState.update { it.copy(activityFeedId = feedId) }

        // Walks every image type; UNKNOWN__ maps to null and is skipped. A failed upload is
        // reported, and the loop moves on to the next type.
        BuybackImageType.entries.forEach { type ->
            val image = when(type){
                BuybackImageType.FRONT -> state.value.frontFileData
                BuybackImageType.BACK -> state.value.backFileData
                BuybackImageType.LEFT -> state.value.leftFileData
                BuybackImageType.RIGHT -> state.value.rightFileData
                BuybackImageType.BOTTOM -> state.value.bottomFileData
                BuybackImageType.RECEIPT -> state.value.receiptFileData
                BuybackImageType.UNKNOWN__ -> null
            }
            if(image !== null){
                val response = tradeInsRepository.createBuybackImageUpload(feedId, type, image, state.value.buyback.storeId)
                if(response === null){
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.failed_to_upload_image.localized(),
                            NotificationType.ERROR
                        )
                    )
                }
            }
        }
    }

    /**
     * Clears the file, the bitmap and the error message for the type, so verifyFilesUploading and
     * the save step both see the slot as empty.
     */
    fun onRemoveImage(type: BuybackImageType) {
        val errors = state.value.imageErrors.toMutableMap()
        errors[type] = ""
        mutableState.update {
            when (type) {
                BuybackImageType.FRONT -> it.copy(frontFileData = null, frontImage = null, imageErrors = errors)
                BuybackImageType.BACK -> it.copy(backFileData = null, backImage = null, imageErrors = errors)
                BuybackImageType.LEFT -> it.copy(leftFileData = null, leftImage = null, imageErrors = errors)
                BuybackImageType.RIGHT -> it.copy(rightFileData = null, rightImage = null, imageErrors = errors)
                BuybackImageType.BOTTOM -> it.copy(bottomFileData = null, bottomImage = null, imageErrors = errors)
                BuybackImageType.RECEIPT -> it.copy(receiptFileData = null, receiptImage = null, imageErrors = errors)
                BuybackImageType.UNKNOWN__ -> it
            }
        }
    }

    /**
     * Without additional photos no feed is created. Otherwise every call creates a new
     * AdditionalPhotos feed and uploads all photos into it, with no reuse of earlier feeds.
     */
    internal suspend fun saveAdditionalPhotos() {
        if (state.value.additionalPhotos.isEmpty()) return
        val activityFeed = tradeInsRepository.createBuyBackActivityFeedWithoutItem(
            buyBackId = state.value.buyback.id,
            employeeId = state.value.user.id,
            storeId = state.value.buyback.storeId,
            item = BuyBackActivityFeedItem.AdditionalPhotos(
                storeId = state.value.buyback.storeId,
                images = emptyList(),
                files = emptyList(),
            )
        )
        if (activityFeed == null) {
            eventsMutableFlow.emit(
                Events.Notification(
                    title = MR.strings.unexpected_error.localized(),
                    message = MR.strings.failed_to_upload_image.localized(),
                    type = NotificationType.ERROR
                )
            )
            return
        }
        // Each photo passes through convertFile before upload and is linked to the stored
        // contract's id when there is a contract. The id is null otherwise.
        state.value.additionalPhotos.forEach {
            val response = tradeInsRepository.createAdditionalFileUpload(
                buyBackUuid = state.value.buyback.uuid,
                file = convertFile(it),
                fileStoreId = state.value.buyback.storeId,
                contractId = state.value.contract?.id,
                activityId = activityFeed
            )
            // A failed upload is reported, the remaining photos are still uploaded
            if (response == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.failed_to_upload_image.localized(),
                        type = NotificationType.ERROR
                    )
                )
            }
        }
    }

    fun setEmail(email: String) {
        mutableState.update {
            it.copy(voucherEmail = email)
        }
    }

    fun onEmailError(value: ErrorStatus) {
        mutableState.update {
            it.copy(isValidEmail = value)
        }
    }

    fun onCloseCancelDialog() {
        mutableState.update {
            it.copy(modal = null)
        }
    }

    /**
     * Opens the cancel dialog through modal; onCloseCancelDialog and onCancelTradeIn both set
     * modal back to null.
     */
    fun onOpenCancelDialog() {
        mutableState.update {
            it.copy(modal = TestThisDeviceScreenModel.Dialog.Cancel)
        }
    }

    /**
     * The dialog closes at once. The cancel request and the OnCancel event run in separate
     * coroutines, so OnCancel does not wait for the request. An error notification may still
     * arrive after it.
     */
    fun onCancelTradeIn(cancellationDetails: String) {
        mutableState.update {
            it.copy(modal = null)
        }

        screenModelScope.launchDefault {
            val response =
                tradeInsRepository.cancelTradeIn(
                    state.value.buyback.id,
                    cancellationDetails
                )

            if(response == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.failed_update_status.localized(),
                        NotificationType.ERROR
                    )
                )
            }
        }

        screenModelScope.launchDefault {
            eventsMutableFlow.emit(Events.OnCancel)
        }
    }

    /**
     * Only emits the success notification; no copy is made in this method.
     */
    fun onCopyId() {
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(
                Events.Notification(
                    MR.strings.copy_successful.localized(),
                    MR.strings.id_copied.localized(),
                    NotificationType.SUCCESS
                )
            )
        }
    }

    /**
     * Opening always starts fresh: no campaign selected, an empty query and STEP_1.
     */
    fun onOpenDeviceCampaignsModal() {
        mutableState.update {
            it.copy(
                showDeviceCampaigns = true,
                campaign = null,
                campaignsQuery = "",
                campaignStep = CampaignStep.STEP_1
            )
        }
    }

    /**
     * Also resets the selection and step, then runs an empty search, which clears the paging and
     * loads the first page again.
     */
    fun onCloseDeviceCampaignsModal() {
        mutableState.update {
            it.copy(
                showDeviceCampaigns = false,
                campaign = null,
                campaignsQuery = "",
                campaignStep = CampaignStep.STEP_1
            )
        }

        onSearchCampaigns("")
    }

    /**
     * Unlike close, this only hides the modal and keeps the selected campaign, query and step.
     */
    fun onFinishDeviceCampaignsModal() {
        mutableState.update {
            it.copy(
                showDeviceCampaigns = false
            )
        }
    }

    /**
     * All inputs come from one state snapshot taken before the search. With no known capacity the
     * lookup uses id 0. A store without a country searches with "US". Each slug drops spaces and
     * lowercases, so a capacity of "128 GB" becomes "128gb"; a missing device info gives "".
     */
    internal suspend fun getCampaigns(): Boolean {
        state.value.run {
            val query = campaignsQuery.trim()
            val capacityId = deviceCapacity?.id ?: 0
            val deviceInfo = deviceRepository.getDeviceInfoByCapacityId(capacityId)
            val storeId = store.id
            val offset = campaignsOffset
            val limit = campaignsLimit
            val organizationId = store.organizationId
            val countryCode = store.country?.code ?: "US"
            val brandSlug = deviceInfo?.brandName?.replace(" ", "")?.lowercase() ?: ""
            val modelSlug = deviceInfo?.modelName?.replace(" ", "")?.lowercase() ?: ""
            val storageSize = deviceInfo?.capacity?.replace(" ", "")?.lowercase() ?: ""
            val deviceType =
                if (isTablet) DeviceTypes.TABLET
                else DeviceTypes.SMARTPHONE

            val tradeinDeviceCampaign = tradeInsRepository.searchDeviceCampaigns(
                storeId, organizationId, countryCode, brandSlug, modelSlug, storageSize, query, limit, offset, deviceType
            )

            // An empty page leaves the list unchanged. A non-empty page is merged into the list
            // read before the search, so the first copy of each id is kept.
            if (tradeinDeviceCampaign.isNotEmpty()) {
                // Append the new page to the loaded campaigns, dropping duplicates by id
                val updatedCampaigns = (campaigns + tradeinDeviceCampaign).distinctBy { it.id }
                mutableState.update { it.copy(campaigns = updatedCampaigns) }
            }
        }
        // loading is cleared and true is returned once the search has finished, whether or not the
        // page held any campaigns.
        mutableState.update { it.copy(loading = false) }
        return true
    }

    fun onSetImei(imei: String) {
        mutableState.update { state ->
            state.copy(campaignImei = imei)
        }
    }

    fun onSetSerialNumber(sn: String) {
        mutableState.update { state ->
            state.copy(campaignSerialNumber = sn)
        }
    }

    fun onSetEan(ean: String) {
        mutableState.update { state ->
            state.copy(campaignEan = ean)
        }
    }

    /**
     * The validating flag is set synchronously before the coroutine starts, so the screen shows
     * validation in progress at once.
     */
    fun onImeiValidation(imei: String, validate: Boolean){
        mutableState.update { it.copy(campaignImeiValidating = true) }
        screenModelScope.launchDefault {
            runImeiValidation(validate, imei)
        }
    }

    /**
     * Clears the IMEI and the serial number; campaignEan and campaignImeiValid keep their values.
     */
    fun onResetImei() {
        mutableState.update { state ->
            state.copy(campaignImei = null, campaignSerialNumber = null)
        }
    }

    fun onSelectCampaign(campaign: TradeinDeviceCampaign){
        mutableState.update { state ->
            state.copy(campaign = campaign)
        }
    }

    fun onSetStep(step: CampaignStep) {
        mutableState.update { state ->
            state.copy(campaignStep = step)
        }
    }

    fun onSearchCampaigns(query: String) {
        // A new search starts paging from the beginning
        mutableState.update {
            it.copy(
                campaignsOffset = 0,
                campaigns = emptyList(),
                campaignsQuery = query,
                allowFetchMoreCampaignData = true
            )
        }

        // Fetches right away in its own coroutine, using the query and offset just stored.
        screenModelScope.launchDefault {
            getCampaigns()
        }
    }

    /**
     * Example: offset 0 and limit 10 store offset 10 before the fetch, so getCampaigns asks for
     * items 10 to 19. The lock is released in finally, so a throwing fetch does not block later
     * pages.
     */
    fun onFetchMoreCampaignItems() {
        screenModelScope.launchDefault {
            if (campaignsMutex.tryLock().not()) {
                return@launchDefault
            }
            try {
                val offset = state.value.campaignsOffset
                mutableState.update {
                    it.copy(
                        campaignsOffset = offset + state.value.campaignsLimit
                    )
                }

                // Restore the previous offset when the next page could not be loaded
                if (getCampaigns().not()) {
                    mutableState.update {
                        it.copy(
                            campaignsOffset = offset
                        )
                    }
                }
            } finally {
                campaignsMutex.unlock()
            }
        }
    }

    // HEIC files are converted by FileConversion; other files pass through unchanged.
    internal suspend fun convertFile(file: FileData): FileData {
        // coroutineScope gives FileConversion a scope for its own child coroutines and returns
        // only after all of them have finished.
        return coroutineScope {
            FileConversion(file, this@BuyBackPurchaseScreenModel)()
        }
    }
}
