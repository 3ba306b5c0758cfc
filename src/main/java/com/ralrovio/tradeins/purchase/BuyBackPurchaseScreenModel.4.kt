package com.ralrovio.tradeins.purchase

import androidx.compose.runtime.internal.StabilityInferred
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

// Screen model of the buy-back purchase flow. It holds the device connection and
// factory reset enums and the immutable State holder with its image, contract,
// credits and campaign data.
@StabilityInferred(parameters = 0)
class BuyBackPurchaseScreenModel(
    initialState: State,
) : StateScreenModel<BuyBackPurchaseScreenModel.State>(initialState) {

    /**
     * Updates replace the whole holder through copy(). The private fields can still be set through
     * the constructor and copy(), but only code inside State can read them.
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
        private val isUploadingTypes: List<BuybackImageType>,
        private val imageErrors: Map<BuybackImageType, String>,
        private val allowedExtensions: List<String>,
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
        private val additionalPhotos: List<FileData>,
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
        private val deviceCampaignsColumns: List<TableColumn>,
        val campaign: TradeinDeviceCampaign?,
        private val campaigns: List<TradeinDeviceCampaign>,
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
    )

    /**
     * Declaration order sets each constant's ordinal and its position in entries, so reordering
     * changes any code that compares or stores ordinals.
     */
    enum class DeviceConnectionState {
        TESTING,
        APPROVED,
        DISABLED,
        NO_MATCH,
    }

    /**
     * This enum is independent of factoryResetStarted, factoryResetCompleted and
     * factoryResetProgress in State, so nothing in the type keeps the enum and those fields
     * consistent.
     */
    enum class FactoryResetState {
        /**
         * IDLE is the first constant, so its ordinal is 0.
         */
        IDLE,
        STARTED,
        RESTARTED_DEVICE,
        /**
         * COMPLETED and SUCCESS are separate constants, so code that checks for one does not match
         * the other.
         */
        COMPLETED,
        SUCCESS,
        FAILED,
    }

}
