/*
 * Holds the screen state for a trade-in buyback purchase flow as a Voyager StateScreenModel. Its
 * only content is an immutable State snapshot plus two enums for the device-connection and
 * factory-reset phases. No methods are declared here, so callers move the screen forward by
 * replacing the whole State, which Voyager exposes to the UI as a StateFlow. Several State
 * defaults are derived from parameters that come earlier in the list: the organization's grading
 * mode decides the initial payment fields, and the store id seeds the placeholder buyback.
 */
package com.ralrovio.tradeins.purchase

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceModelCapacity
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuybackImageType
import com.adcentral.client.model.tradeins.Contract
import com.adcentral.client.model.tradeins.TradeinDeviceCampaign
import com.adcentral.client.model.tradeins.TradeinStoreSettings
import com.adcentral.localization.MR
import com.adcentral.localization.two.AR
import com.ralrovio.checkin.model.ErrorStatus
import com.ralrovio.checkin.model.TableAlign
import com.ralrovio.checkin.model.TableColumn
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.tradeins.buybacks.CampaignStep
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel
import kotlinx.datetime.Clock

/**
 * The initial State goes straight to StateScreenModel, which keeps it as the first value of the
 * flow the UI collects; no other setup runs here.
 */
class BuyBackPurchaseScreenModel(
    initialState: State
) : StateScreenModel<BuyBackPurchaseScreenModel.State>(initialState) {

    /**
     * Connection phases held in State.deviceConnectionState. State starts at DISABLED, not at the
     * first entry, so code reading the ordinal cannot assume TESTING is the starting phase.
     */
    enum class DeviceConnectionState {
        TESTING,
        APPROVED,
        DISABLED,
        NO_MATCH
    }

    /**
     * Factory reset phases held in State.factoryResetState, starting at IDLE. The numeric progress
     * lives separately in factoryResetProgress, which starts at 10 rather than 0 and is not
     * derived from this value.
     */
    enum class FactoryResetState {
        IDLE,
        STARTED,
        RESTARTED_DEVICE,
        COMPLETED,
        SUCCESS,
        FAILED
    }

    /**
     * State is a plain class, not a data class, so it has no generated copy or equals. Every
     * change builds a new instance with all fields, and because StateFlow's equality check falls
     * back to identity, each new instance is emitted even when its fields match the old one. user,
     * store, organization, buybackUuid and tradeInsCount have no defaults and must always be
     * given. The defaults are evaluated on each construction: the placeholder buyback gets id -1,
     * the current clock time and store.id, and tableColumns resolves its localized labels at that
     * moment, with widths summing to 970 dp. imageErrors starts with an empty message for each of
     * the six image types. allowedExtensions lists only all-lower and all-upper spellings, so a
     * mixed-case name such as "Jpg" is absent.
     */
    class State(
        val user: User,
        val store: Store,
        val organization: Organization,
        val buybackUuid: String,
        val buyback: BuyBack = BuyBack(-1, buybackUuid, created_at = Clock.System.now(), store_id = store.id),
        val customer: Customer = Customer(0, 0, "", "1", ""),
        val test: DeviceTest? = null,
        val qrCode: ImageBitmap? = null,
        val paymentMethod: String = when (organization.tradeinGradingMode) {
            /**
             * STANDARD starts with no payment method; for example, an organization in STANDARD
             * mode begins with paymentMethod "" and paymentType OTHER.
             */
            TradeinGradingModes.STANDARD -> ""
            /**
             * CMR_MODE and ECO_MODE both preselect the voucher string. The when has no else
             * branch, so adding a grading mode fails to compile until it is handled here and in
             * paymentType below.
             */
            TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> "VOUCHER"
        },
        val paymentType: TradeinPaymentsTransactionTypes = when (organization.tradeinGradingMode) {
            // STANDARD maps to OTHER, matching the empty paymentMethod above. The two when blocks
            // are separate and have to be kept in step by hand.
            TradeinGradingModes.STANDARD -> TradeinPaymentsTransactionTypes.OTHER
            // Voucher modes get the VOUCHER transaction type to go with the "VOUCHER" method
            // string, so ECO_MODE, for example, starts as paymentMethod "VOUCHER" with paymentType
            // VOUCHER.
            TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> TradeinPaymentsTransactionTypes.VOUCHER
        },
        val paymentDetails: String = "",
        val phoneCode: String = "",
        val phoneNumber: String = "",
        val deviceConnectionState: DeviceConnectionState = DeviceConnectionState.DISABLED,
        val factoryResetState: FactoryResetState = FactoryResetState.IDLE,
        val contractStatus: ContractStatus = ContractStatus.Idle,
        val contractLink: String = "",
        val canSendContract: Boolean = false,
        val factoryResetProgress: Int = 10,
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
        val imageErrors: Map<BuybackImageType, String> = mapOf(
            BuybackImageType.BACK to "",
            BuybackImageType.BOTTOM to "",
            BuybackImageType.RIGHT to "",
            BuybackImageType.LEFT to "",
            BuybackImageType.FRONT to "",
            BuybackImageType.RECEIPT to ""
        ),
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
        val isRefreshing: Boolean = false,
        val contract: Contract? = null,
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
        val tableColumns: List<TableColumn> = listOf(
            TableColumn(label = MR.strings.device_model.localized(), width = 360.dp),
            TableColumn(
                label = MR.strings.capacity.localized(),
                width = 120.dp,
                align = TableAlign.CENTER
            ),
            TableColumn(
                label = AR.strings.super_value.localized(),
                width = 270.dp,
                align = TableAlign.CENTER
            ),
            TableColumn(
                label = "",
                width = 220.dp
            )
        ),
        val campaign: TradeinDeviceCampaign? = null,
        val campaignSteps: List<TestThisDeviceScreenModel.TradeinDeviceCampaignSteps> = emptyList(),
        val campaignTitle: String = "",
        val isCampaignActive: Boolean = false,
        val pageSize: Int = 20,
        val pageIndex: Int = 0,
        val label: String? = null,
        val subtitle: String? = null,
        val hint: String? = null,
        val isSelected: Boolean? = null,
        val campaignStep: CampaignStep = CampaignStep.STEP_1,
        val isStepCompleted: Boolean = false,
        val isStepEnabled: Boolean = true,
        val isStepSkipped: Boolean = false,
        val deviceCapacity: DeviceModelCapacity? = null,
        val isCapacityKnown: Boolean = false,
        val isCapacitySet: Boolean = false,
        val isEditable: Boolean = false,
    )
}
