package com.ralrovio.tradeins.test

import androidx.compose.ui.graphics.ImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.PricingData
import com.adcentral.client.model.tradeins.TradeInSettings
import com.adcentral.client.model.tradeins.TradeinTabletManualTest
import com.ralrovio.checkin.model.tradeins.DeviceLockStep
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.gsm.client.GsmV2ContentResponse
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import kotlinx.coroutines.Job
import kotlinx.datetime.Instant

/**
 * Holds the whole test screen as one immutable State value, which Voyager's StateScreenModel
 * publishes as a StateFlow. Every State field is a val, so a change means emitting a new State,
 * usually a data class copy that alters only the fields that changed. The caller must supply every
 * field of the initial State, since none has a default value.
 */
class TestThisDeviceScreenModel(
    initialState: State
) : StateScreenModel<TestThisDeviceScreenModel.State>(initialState) {

    /**
     * Dialogs the screen can show. State.modal holds at most one of these, so setting it replaces
     * any dialog already open, and null means no dialog is shown.
     */
    enum class Dialog {
        DeviceDisconnectedWhenReading,
        DeviceNotSupported,
        DeviceMismatch,
        Cancel,
        Credits,
        AdCoinsSucceedSubmit,
        NotEnoughAdCoins,
        AccountLocksUpdater,
        ImeiCheckerIssue
    }

    // Full UI state of the device test screen.
    data class State(
        val type: DeviceTestTypes,
        val user: User,
        val store: Store,
        val deviceType: DeviceTypes,
        val organization: Organization,
        val buybackUuid: String,
        val buyBack: BuyBack,
        val customer: Customer,
        val qrCode: ImageBitmap?,
        val enableManualTests: Boolean,
        val batteryHealth: Int?,
        val partsVerificationPassed: Boolean?,
        val partsVerificationPassedScreen: Boolean?,
        val internalDiagnosticsPassed: Boolean?,
        val externalDiagnosticsPassed: Boolean?,
        val openedMenu: MenuSelection?,
        val pricesOpen: Boolean,
        val externalDiagnosticTests: DeviceExternalDiagnosticsInfo?,
        val faceIdTooltip: String?,
        val screenDamageLevel: DamageLevel?,
        val screenEcoDamageLevel: EcoDamageLevel?,
        val backScreenDamageLevel: DamageLevel?,
        val backScreenEcoDamageLevel: EcoDamageLevel?,
        val frameDamageLevel: DamageLevel?,
        val frameEcoDamageLevel: EcoDamageLevel?,
        val cameraDamageLevel: DamageLevel?,
        val cameraEcoDamageLevel: EcoDamageLevel?,
        val openedPopupSection: PopupSections?,
        val wasReadingDevice: Boolean,
        val lastTest: Instant?,
        val test: DeviceTest?,
        val deviceTestId: Int?,
        val suggestedPrice: Float,
        val guaranteedPrice: Float,
        val profit: Float,
        val grade: TradeinGradingTypes?,
        val fullyFunctional: Boolean?,
        val imeiVerified: Boolean,
        val imeiStatus: IMEIStatus?,
        val imeiHistory: List<ImeiHistory>,
        val prologResponse: PrologMobileContentResponse?,
        val hasEditedPrice: Boolean,
        val actualDiagnosticCredits: Int,
        val diagnosticCredits: String,
        val creditValue: Double,
        val validCredits: Boolean,
        val totalCreditsValue: String,
        val diagnosticCreditsCurrency: DiagnosticCreditsCurrency,
        val allowSubmitCredits: Boolean,
        val adCoinsToTradeIns: String,
        val isSuccess: Boolean,
        val timeStarted: Instant,
        val timeElapsed: Long,
        val timeEnd: Instant,
        val tradeInCost: Int,
        val lockedImei: String?,
        val deviceLockSteps: List<DeviceLockStep>,
        val currentDeviceLockStep: Int,
        val deviceLockStepsCompleted: List<Int>,
        val lockReviewOffer: Boolean,
        val isCarrierLocked: Boolean?,
        val carrierLockColor: Long,
        val testingJobs: List<Job>,
        val modal: Dialog?,
        val isOpen: Boolean,
        val isFirstTest: Boolean,
        val carrierLockStatusFromApi: String?,
        val pricingData: PricingData?,
        val passcodeConfiguredChanged: Boolean,
        val passcodeRequiresDeviceLocked: Boolean,
        val passcodeUpdated: Boolean,
        val accountLocksUpdated: Boolean,
        val passcodeNewValue: Boolean?,
        val mDMNewValue: Boolean?,
        val activationLockNewValue: Boolean?,
        val iCloudNewValue: Boolean?,
        val fMIPNewValue: Boolean?,
        val profilesNewValue: Int?,
        val googleNewValue: Boolean?,
        val mdmRequiresActivation: Boolean,
        val gsmResult: GsmV2ContentResponse?,
        val tradeInSettings: TradeInSettings?,
        val haveAnAfterMarketReplacement: Boolean?,
        val isOriginalOemSPencilIncluded: Boolean?,
        val isFrontRearCameraWorking: Boolean?,
        val useGpsForAndroid: Boolean,
        val useGpsForIos: Boolean,
        val useAudioJackForAndroid: Boolean,
        val deviceIsFinanced: Boolean?,
        val isCarrierLockStatusDefinedByUser: Boolean,
        val partsVerificationAvailableKeys: Int,
        val showDeviceActivationAlert: Boolean,
        val showInputCredentialsAlert: Boolean,
        val showManualActivationAlert: Boolean,
        val showDeviceRejectedAlert: Boolean,
        val showDeviceActivationResultAlert: Boolean,
        val activateAfterWifi: Boolean,
        val showInputWifiAlert: Boolean,
        val wifiSsid: String,
        val wifiPassword: String,
        val wifiSettingsExist: Boolean,
        val wrongWifiSsidOrWifiPassword: Boolean,
        val wrongEmailOrPassword: Boolean,
        val linkedId: String,
        val skipSetupFirst: Boolean,
        val setupIsCompleted: Boolean,
        val allowActivateDevice: Boolean,
        val timeActivationStarted: Instant,
        val activationTimeElapsed: Long,
        val timeActivationEnd: Instant,
        val tradeinTabletManualTests: List<TradeinTabletManualTest>,
        val deviceConnectionLost: Boolean,
        val isInContactWithLiquid: Boolean?
    )
}
