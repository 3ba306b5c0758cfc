/*
 * Holds the screen model for a buyback purchase flow on Voyager's StateScreenModel, with the whole
 * screen kept in one immutable State snapshot. That snapshot groups the session context (user,
 * store, organization, customer), the buyback and its payment and phone fields, device connection
 * and factory reset progress, contract handling, per-side photo uploads, diagnostic credits, and
 * device campaign search. A screen change means replacing the current State with a new one, not
 * editing fields in place. The enum is nested here so State can refer to it directly.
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
 * The type argument ties the model's observable state to the nested State class, so whatever the
 * screen reads comes from one State value at a time.
 */
class BuyBackPurchaseScreenModel : StateScreenModel<BuyBackPurchaseScreenModel.State> {
    /**
     * Used only as the type of State.deviceConnectionState in the code shown here, so each
     * snapshot holds exactly one of these values.
     */
    enum class DeviceConnectionState {
        /**
         * Declaration order fixes each constant's ordinal, so reordering or inserting constants
         * changes any ordinal or compareTo result that other code relies on.
         */
        TESTING,
        APPROVED,
        DISABLED,
        NO_MATCH
    }
    /**
     * Every property is a private val, so a State never changes after it is built, and other
     * classes cannot read its values through property getters. As a data class, it gets equals,
     * hashCode, toString and copy generated over all constructor parameters. Because of that, two
     * snapshots that differ in any single field are unequal, and a StateFlow emits only when the
     * new snapshot is unequal to the current one. Nullable fields such as test, qrCode, contract,
     * campaign and each image slot can be null, and readers must handle null. Every photo side is
     * stored as a separate FileData and ImageBitmap pair, so each half of a pair can be null
     * independently.
     */
    data class State(
        private val user: User,
        private val store: Store,
        private val organization: Organization,
        private val buybackUuid: String,
        private val buyback: BuyBack,
        private val customer: Customer,
        private val test: DeviceTest?,
        private val qrCode: ImageBitmap?,
        private val paymentMethod: String,
        private val paymentType: TradeinPaymentsTransactionTypes,
        private val paymentDetails: String,
        private val phoneCode: String,
        private val phoneNumber: String,
        private val deviceConnectionState: DeviceConnectionState,
        private val factoryResetState: FactoryResetState,
        private val contractStatus: ContractStatus,
        private val contractLink: String,
        private val canSendContract: Boolean,
        private val factoryResetProgress: Int,
        private val imageUploadDialog: BuybackImageType?,
        private val activityFeedId: String?,
        private val frontFileData: FileData?,
        private val frontImage: ImageBitmap?,
        private val backFileData: FileData?,
        private val backImage: ImageBitmap?,
        private val leftFileData: FileData?,
        private val leftImage: ImageBitmap?,
        private val rightFileData: FileData?,
        private val rightImage: ImageBitmap?,
        private val bottomFileData: FileData?,
        private val bottomImage: ImageBitmap?,
        private val receiptFileData: FileData?,
        private val receiptImage: ImageBitmap?,
        private val emptyUuid: Boolean,
        private val deviceDeactivated: Boolean,
        private val isUploadingTypes: List<BuybackImageType>,
        private val imageErrors: Map<BuybackImageType, String>,
        private val allowedExtensions: List<String>,
        private val contractFileDialogOpened: Boolean,
        private val isUploadingContractFile: Boolean,
        private val contract: Contract?,
        private val actualDiagnosticCredits: Int,
        private val showCreditsModal: Boolean,
        private val diagnosticCredits: String,
        private val creditValue: Double,
        private val validCredits: Boolean,
        private val totalCreditsValue: String,
        private val diagnosticCreditsCurrency: DiagnosticCreditsCurrency,
        private val allowSubmitCredits: Boolean,
        private val showSucceedSubmit: Boolean,
        private val adCoinsToTradeIns: String,
        private val tradeInCost: Int,
        private val allowBack: Boolean,
        private val isLoadingPayButton: Boolean,
        private val additionalPhotos: List<FileData>,
        private val helperIsInstalled: Boolean,
        private val factoryResetStarted: Boolean,
        private val factoryResetCompleted: Boolean,
        private val agentWipeOk: Boolean,
        private val testIsAndroid: Boolean,
        private val tradeInStoreSettings: TradeinStoreSettings?,
        private val isValidEmail: ErrorStatus,
        private val voucherEmail: String,
        private val acceptedPrice: Double,
        private val modal: TestThisDeviceScreenModel.Dialog?,
        private val showDeviceCampaigns: Boolean,
        private val deviceCampaignsColumns: List<TableColumn>,
        private val campaign: TradeinDeviceCampaign?,
        private val campaigns: List<TradeinDeviceCampaign>,
        private val campaignsQuery: String,
        private val campaignsClearQuery: Boolean,
        private val campaignsLimit: Int,
        private val campaignsOffset: Int,
        private val campaignImei: String?,
        private val campaignSerialNumber: String?,
        private val campaignEan: String?,
        private val campaignImeiValid: Boolean?,
        private val campaignStep: CampaignStep,
        private val campaignImeiValidating: Boolean,
        private val allowFetchMoreCampaignData: Boolean,
        private val loading: Boolean,
        private val deviceCapacity: DeviceModelCapacity?,
        private val isTablet: Boolean,
        private val showDeviceConfirmationAlert: Boolean,
        private val allowSkipValidations: Boolean
    )
}
