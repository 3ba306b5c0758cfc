package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import androidx.compose.ui.graphics.ImageBitmap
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
import com.ralrovio.checkin.model.tradeins.DeviceLockStep
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.gsm.client.GsmV2ContentResponse
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.datetime.Instant

/**
 * Screen model whose whole screen state is one immutable State held by Voyager's StateScreenModel.
 * The caller builds the first State, since many of its fields have no default. Each later change
 * swaps in a new State, usually made with copy(). Readers then see a single consistent snapshot
 * rather than fields changing one by one.
 */
class TestThisDeviceScreenModel(
    initialState: State,
) : StateScreenModel<TestThisDeviceScreenModel.State>(initialState) {

    /**
     * Fields without a default must be passed when the first State is built, nullable ones
     * included, such as batteryHealth, qrCode, faceIdTooltip and the damage levels. That covers
     * both timer pairs, timeStarted/timeEnd and timeActivationStarted/timeActivationEnd. The
     * remaining-time defaults are 400 seconds (6 min 40 s) for the test progress bar and 600
     * seconds (10 min) for activation. Many Boolean? fields treat null as a separate value from
     * false, so null must not be folded into false when reading them. Data class equals compares
     * every field, including testingJobs and qrCode. A StateFlow skips any new value equal to the
     * current one, so an update that changes nothing is never emitted. copy() is shallow, so a
     * copied State shares the same lists and Job objects with the one it came from.
     */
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
        val enableManualTests: Boolean = true,
        val batteryHealth: Int?,
        val partsVerificationPassed: Boolean?,
        val partsVerificationPassedScreen: Boolean?,
        val internalDiagnosticsPassed: Boolean?,
        val externalDiagnosticsPassed: Boolean?,
        // MENU
        val openedMenu: MenuSelection? = null,
        val pricesOpen: Boolean = false,

        // TESTS
        val externalDiagnosticTests: DeviceExternalDiagnosticsInfo? = null,
        val faceIdTooltip: String?,
        val screenDamageLevel: DamageLevel?,
        val screenEcoDamageLevel: EcoDamageLevel?,
        val backScreenDamageLevel: DamageLevel?,
        val backScreenEcoDamageLevel: EcoDamageLevel?,
        val frameDamageLevel: DamageLevel?,
        val frameEcoDamageLevel: EcoDamageLevel?,
        val cameraDamageLevel: DamageLevel?,
        val cameraEcoDamageLevel: EcoDamageLevel?,
        val openedPopupSection: PopupSections? = null,
        val wasReadingDevice: Boolean,
        val lastTest: Instant?,

        // Prices
        val test: DeviceTest?,
        val deviceTestId: Int?,
        val suggestedPrice: Float,
        val guaranteedPrice: Float,
        val profit: Float,
        val grade: TradeinGradingTypes?,
        val fullyFunctional: Boolean?,
        // IMEI
        val imeiVerified: Boolean = false,
        val imeiStatus: IMEIStatus? = null,
        val imeiHistory: List<ImeiHistory> = emptyList(),
        val prologResponse: PrologMobileContentResponse?,
        val hasEditedPrice: Boolean = false,
        val actualDiagnosticCredits: Int = 0,
        // DIAGNOSTIC AND SUBMIT
        val diagnosticCredits: String = "",
        val creditValue: Double = 0.0,
        val validCredits: Boolean = false,
        val totalCreditsValue: String = "",
        val diagnosticCreditsCurrency: DiagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
        val allowSubmitCredits: Boolean = false,
        val adCoinsToTradeIns: String = "",
        // VALID WHEN IS SUBMITTED
        val isSuccess: Boolean = false,
        /** Progress bar */
        val timeStarted: Instant,
        val timeLeft: Duration = 400.seconds,
        val timeEnd: Instant,
        val tradeInCost: Int,
        val lockedImei: String?,
        // Device lock
        val deviceLockSteps: List<DeviceLockStep> = emptyList(),
        val currentDeviceLockStep: Int = 0,
        val deviceLockStepsCompleted: List<Int> = emptyList(),
        val lockReviewOffer: Boolean = true,
        val isCarrierLocked: Boolean?,
        val carrierLockColor: Long,

        val testingJobs: List<Job> = emptyList(),
        val modal: Dialog? = null,

        // Manual entries
        val isOpen: Boolean = false,
        val isFirstTest: Boolean = false,
        val carrierLockStatusFromApi: String?,
        val pricingData: PricingData?,
        val passcodeConfiguredChanged: Boolean = false,
        val passcodeRequiresDeviceLocked: Boolean = false,
        val passcodeUpdated: Boolean = false,
        // iOS Locks
        val accountLocksUpdated: Boolean = false,
        val passcodeNewValue: Boolean? = null,
        val mDMNewValue: Boolean? = null,
        val activationLockNewValue: Boolean? = null,
        val iCloudNewValue: Boolean? = null,
        val fMIPNewValue: Boolean? = null,
        val profilesNewValue: Int? = null,
        // Android Locks
        val googleNewValue: Boolean? = null,
        val mdmRequiresActivation: Boolean = false,
        val gsmResult: GsmV2ContentResponse? = null,
        val tradeInSettings: TradeInSettings?,
        val haveAnAfterMarketReplacement: Boolean?,
        val isOriginalOemSPencilIncluded: Boolean?,
        val isFrontRearCameraWorking: Boolean?,
        val useGpsForAndroid: Boolean = false,
        val useGpsForIos: Boolean = false,
        val useAudioJackForAndroid: Boolean = false,
        val deviceIsFinanced: Boolean? = null,
        val isCarrierLockStatusDefinedByUser: Boolean = false,
        val partsVerificationAvailableKeys: Int = 0,

        // Device activation
        val showDeviceActivationAlert: Boolean = false,
        val showInputCredentialsAlert: Boolean = false,
        val showManualActivationAlert: Boolean = false,
        val showDeviceRejectedAlert: Boolean = false,
        val showDeviceActivationResultAlert: Boolean = false,
        val activateAfterWifi: Boolean = false,
        val showInputWifiAlert: Boolean = false,
        val wifiSsid: String = "",
        val wifiPassword: String = "",
        val wifiSettingsExist: Boolean = false,
        val wrongWifiSsidOrWifiPassword: Boolean = false,
        val wrongEmailOrPassword: Boolean = false,
        val linkedId: String = "",
        val skipSetupFirst: Boolean = false,
        val setupIsCompleted: Boolean = false,
        val allowActivateDevice: Boolean = false,
        val timeActivationStarted: Instant,
        val timeActivationLeft: Duration = 600.seconds,
        val timeActivationEnd: Instant,

        val tradeinTabletManualTests: List<TradeinTabletManualTest> = emptyList(),
        val deviceConnectionLost: Boolean = false,
        val isInContactWithLiquid: Boolean? = null,
    )
}
