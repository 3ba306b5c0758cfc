/*
 * Defines a Voyager screen model whose whole UI state is one immutable data-class snapshot, plus
 * an enum naming the dialogs the screen can show. The snapshot gathers device readings, damage
 * levels, grading and prices, credit figures, lock and activation flags, timers, Wi-Fi input and
 * testing jobs into a single value. The model publishes that value through the StateFlow it
 * inherits from StateScreenModel, so each change means replacing the entire snapshot rather than
 * editing a field in place. Apart from building the first State, nothing here requires calls in
 * any order.
 */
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
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.gsm.client.GsmV2ContentResponse
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import kotlinx.datetime.Instant

/**
 * The constructor argument becomes the first value of the inherited StateFlow. Outside readers can
 * only observe state. Writes go through the protected mutableState, so only code inside this model
 * can change what the screen shows.
 */
class TestThisDeviceScreenModel(state: State) : StateScreenModel<TestThisDeviceScreenModel.State>(state) {

    /**
     * These values name the screen's dialogs. State.modal holds at most one of them, so setting a
     * new dialog replaces whichever one was open, and null means no dialog is showing.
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
        ImeiCheckerIssue,
    }

    /**
     * Every property is a constructor val with no default value, so the first State must supply
     * all of them, and later states come from the generated copy. Equality is structural across
     * every field: lists are compared element by element, and the ImageBitmap is compared by its
     * own equals. MutableStateFlow drops a value that equals the current one, so a copy that
     * changes nothing emits no update. Nullable Booleans such as partsVerificationPassed,
     * deviceIsFinanced or isCarrierLocked have three possible values, so readers must handle null
     * separately from false. The class body is empty and adds no members.
     */
    data class State(
        val type: DeviceTestTypes,
        val user: User?,
        val store: Store?,
        val deviceType: DeviceTypes?,
        val organization: Organization?,
        val buybackUuid: String?,
        val buyBack: BuyBack?,
        val customer: Customer?,
        val qrCode: ImageBitmap?,
        val enableManualTests: Boolean,
        val batteryHealth: Int?,
        val partsVerificationPassed: Boolean?,
        val partsVerificationPassedScreen: Boolean?,
        val internalDiagnosticsPassed: Boolean?,
        val externalDiagnosticsPassed: Boolean?,
        val openedMenu: MenuSelection,
        val pricesOpen: Boolean,
        val externalDiagnosticTests: DeviceExternalDiagnosticsInfo?,
        val faceIdTooltip: String,

        val screenDamageLevel: DamageLevel,
        val screenEcoDamageLevel: EcoDamageLevel,
        val backScreenDamageLevel: DamageLevel,
        val backScreenEcoDamageLevel: EcoDamageLevel,
        val frameDamageLevel: DamageLevel,
        val frameEcoDamageLevel: EcoDamageLevel,
        val cameraDamageLevel: DamageLevel,
        val cameraEcoDamageLevel: EcoDamageLevel,
        val openedPopupSection: PopupSections,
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
        val imeiStatus: IMEIStatus,
        val imeiHistory: List<String>,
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

        val timeStarted: Instant?,
        val timeLeft: Long,
        val timeEnd: Instant?,
        val tradeInCost: Int,

        val lockedImei: String,
        val deviceLockSteps: List<DeviceLockStep>,
        val currentDeviceLockStep: Int,
        val deviceLockStepsCompleted: List<Boolean>,
        val lockReviewOffer: Boolean,
        val isCarrierLocked: Boolean?,
        val carrierLockColor: Long,

        val testingJobs: List<DeviceTestingJob>,

        val modal: Dialog?,

        val isOpen: Boolean,
        val isFirstTest: Boolean,
        val carrierLockStatusFromApi: String,

        val pricingData: PricingData,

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
        val timeActivationStarted: Instant?,
        val timeActivationLeft: Long,
        val timeActivationEnd: Instant?,

        val tradeinTabletManualTests: List<TradeinTabletManualTest>,
        val deviceConnectionLost: Boolean,
        val isInContactWithLiquid: Boolean?,

        ) {

    }

}
