package com.ralrovio.tradeins.test

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.graphics.Color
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
import com.ralrovio.checkin.model.tradeins.DeviceLockStep
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.gsm.client.GsmV2ContentResponse
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import kotlinx.coroutines.Job
import kotlinx.datetime.Instant

/**
 * The model adds no behaviour of its own. The caller builds the initial State and must supply
 * type, user, store, deviceType, organization, buybackUuid, buyBack, customer,
 * diagnosticCreditsCurrency, timeStarted and timeEnd, since those have no defaults.
 */
class TestThisDeviceScreenModel(
    initialState: State,
) : StateScreenModel<TestThisDeviceScreenModel.State>(initialState) {

    /**
     * Every update replaces the whole State, normally through copy, so fields left out of a copy
     * keep their old values. Because the state sits in a StateFlow, assigning a value equal to the
     * current one emits nothing. Equality covers every field, including the job list and the
     * bitmap. Nullable Booleans such as partsVerificationPassed or isCarrierLocked start as null,
     * which stays distinct from false, so checks must handle all three values.
     * currentDeviceLockStep starts at 0 while deviceLockSteps is empty, so reading the current
     * step needs a bounds check. timeLeft defaults to 5 * 60 = 300, and nothing here ties it to
     * timeStarted or timeEnd, which have no defaults. carrierLockColor defaults to Color(0), an
     * ARGB value with zero alpha, so it draws fully transparent.
     */
    @StabilityInferred(parameters = 0)
    data class State(
        val type: DeviceTestTypes,
        val user: User,
        val store: Store,
        val deviceType: DeviceTypes,
        val organization: Organization,
        val buybackUuid: String,
        val buyBack: BuyBack,
        val customer: Customer,
        val qrCode: ImageBitmap? = null,
        val enableManualTests: Boolean = true,
        val batteryHealth: Int? = null,
        //Parts
        val partsVerificationPassed: Boolean? = null,
        val partsVerificationPassedScreen: Boolean? = null,
        val internalDiagnosticsPassed: Boolean? = null,
        val externalDiagnosticsPassed: Boolean? = null,
        val openedMenu: MenuSelection? = null,
        val pricesOpen: Boolean = false,
        val externalDiagnosticTests: DeviceExternalDiagnosticsInfo? = null,
        val faceIdTooltip: String? = null,
        val screenDamageLevel: DamageLevel? = null,
        val screenEcoDamageLevel: EcoDamageLevel? = null,
        val backScreenDamageLevel: DamageLevel? = null,
        val backScreenEcoDamageLevel: EcoDamageLevel? = null,
        val frameDamageLevel: DamageLevel? = null,
        val frameEcoDamageLevel: EcoDamageLevel? = null,
        val cameraDamageLevel: DamageLevel? = null,
        val cameraEcoDamageLevel: EcoDamageLevel? = null,
        val openedPopupSection: PopupSections? = null,


        // Reading device
        val wasReadingDevice: Boolean = false,
        val lastTest: Instant? = null,

        //Functional testing
        val test: DeviceTest? = null,
        val deviceTestId: Int? = null,
        val suggestedPrice: Float = 0f,
        val guaranteedPrice: Float = 0f,
        val profit: Float = 0f,
        val grade: TradeinGradingTypes? = null,
        val fullyFunctional: Boolean? = null,

        //User inputs
        val imeiVerified: Boolean = false,
        val imeiStatus: IMEIStatus? = null,
        val imeiHistory: List<ImeiHistory> = emptyList(),
        val prologResponse: PrologMobileContentResponse? = null,

        val hasEditedPrice: Boolean = false,
        val actualDiagnosticCredits: Int = 0,
        val diagnosticCredits: String = "",
        val creditValue: Double = 0.0,
        val validCredits: Boolean = false,
        val totalCreditsValue: String = "",
        val diagnosticCreditsCurrency: DiagnosticCreditsCurrency,
        val allowSubmitCredits: Boolean = false,
        val adCoinsToTradeIns: String = "",

        val isSuccess: Boolean = false,

        val timeStarted: Instant,
        val timeLeft: Long = 5 * 60,
        val timeEnd: Instant,

        val tradeInCost: Int = 0,
        val lockedImei: String? = null,
        //Device Lock Steps
        val deviceLockSteps: List<DeviceLockStep> = emptyList(),
        val currentDeviceLockStep: Int = 0,
        val deviceLockStepsCompleted: List<Int> = emptyList(),
        val lockReviewOffer: Boolean = false,
        val isCarrierLocked: Boolean? = null,
        val carrierLockColor: Color = Color(0),
        val testingJobs: List<Job> = emptyList(),

        val modal: Dialog? = null,
        val isOpen: Boolean = false,
        val isFirstTest: Boolean = false,
        val carrierLockStatusFromApi: String? = null,

        val pricingData: PricingData? = null,

        val passcodeConfiguredChanged: Boolean = false,
        val passcodeRequiresDeviceLocked: Boolean = false,
        val passcodeUpdated: Boolean = false,
        val accountLocksUpdated: Boolean = false,
        val passcodeNewValue: Boolean? = null,
        val mDMNewValue: Boolean? = null,
        val activationLockNewValue: Boolean? = null,
        val iCloudNewValue: Boolean? = null,
        val fMIPNewValue: Boolean? = null,
        val profilesNewValue: Int? = null,
        val googleNewValue: Boolean? = null,
        val mdmRequiresActivation: Boolean = false,
        val gsmResult: GsmV2ContentResponse? = null,

        val tradeInSettings: TradeInSettings? = null,

        //Responses for tradeIn settings
        val haveAnAfterMarketReplacement: Boolean? = null,
        val isOriginalOemSPencilIncluded: Boolean? = null,
        val isFrontRearCameraWorking: Boolean? = null,
        val useGpsForAndroid: Boolean = false,
        val useGpsForIos: Boolean = false,
        val useAudioJackForAndroid: Boolean = false,

        val deviceIsFinanced: Boolean? = null,
        val isCarrierLockStatusDefinedByUser: Boolean = false,
        val partsVerificationAvailableKeys: Int = 0,

        val showDeviceActivationAlert: Boolean = false,
        val timeActivationLeft: Long = 0,
    ) {
    }
}
