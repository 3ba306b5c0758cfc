/*
 * Holds the device test screen's state as one immutable State value inside a Voyager
 * StateScreenModel, whose state starts from the State passed to the constructor. State combines
 * the required context (test type, user, store, device type, organization, buyback uuid and
 * trade-in cost) with defaults for everything else. Those defaults include a BuyBack with id -1
 * built from buybackUuid and store.id, a placeholder Customer, and many nullable check results
 * where null means no result yet. Dialog names the dialogs that State can queue in pendingDialogs
 * or show through openedDialog. No code here changes the state, so any update has to supply a
 * whole new State, for example one made with copy().
 */
package com.ralrovio.tradeins.test

import androidx.compose.runtime.Composable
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
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration

/**
 * Takes a fully built State, so the caller must supply every parameter that has no default. This
 * includes tradeInCost, which sits among the defaulted ones and so has to be passed by name or
 * with every earlier parameter given in order. Defaults that read the clock (buyBack.createdAt,
 * timeStarted, timeEnd, lastSync, lastUpdated) are fixed when a State is constructed. A data-class
 * copy() keeps the current values of the parameters it does not override. So copy(store = other)
 * leaves buyBack.storeId at the old store's id and does not refresh any of those timestamps.
 */
internal class TestThisDeviceScreenModel(
    initialState: State
) : StateScreenModel<TestThisDeviceScreenModel.State>(initialState) {

    /**
     * State of the device test screen.
     *
     * @property type The [DeviceTestTypes] of the test for this device
     * @property user The current [User]
     * @property store The current [Store]; its id is used for the default [buyBack]
     * @property deviceType The [DeviceTypes] for the device
     * @property organization The current [Organization]
     * @property buybackUuid The uuid used to create the default [buyBack]
     *
     */
    data class State(
        val type: DeviceTestTypes,
        val user: User,
        val store: Store,
        val deviceType: DeviceTypes,
        val organization: Organization,
        val buybackUuid: String,

        val buyBack: BuyBack = BuyBack(
            id = -1, // ID
            uuid = buybackUuid, // UUID
            createdAt = Clock.System.now(), // CREATED_AT
            storeId = store.id, // STORE_ID
        ),
        val customer: Customer = Customer(
            id = 0, //ID
            owner = 0, //OWNER
            countryCode = "",//COUNTRY_CODE
            phoneNumber = "1",//PHONE_NUMBER
            emailAddress = "",//EMAIL_ADDRESS
        ),
        val qrCode: ImageBitmap? = null,
        val enableManualTests: Boolean = false,
        val batteryHealth: Int? = null,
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
        val wasReadingDevice: Boolean = false,
        val lastTest: Instant? = null,
        val test: DeviceTest? = null,
        val deviceTestId: Int? = null,
        val suggestedPrice: Float = 0f,
        val guaranteedPrice: Float = 0f,
        val profit: Float = 0f,
        val grade: TradeinGradingTypes? = null,
        val fullyFunctional: Boolean? = null,
        val imeiVerified: Boolean = false,

        val imeiStatus: IMEIStatus? = null,
        val imeiHistory: List<ImeiHistory> = emptyList(),
        val prologResponse: PrologMobileContentResponse? = null,
        val hasEditedPrice: Boolean = false,
        val actualDiagnosticCredits: Int = 0,
        val diagnosticCredits: String = "",
        val creditValue: Double = DiagnosticCreditsCurrency.getCurrencyValue(currency = DiagnosticCreditsCurrency.USD),
        val validCredits: Boolean = true,
        val totalCreditsValue: String = "USD 0.00",
        val diagnosticCreditsCurrency: DiagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
        val allowSubmitCredits: Boolean = false,
        val adCoinsToTradeIns: String = " 0 Trade-Ins",
        val isSuccess: Boolean = false,
        val timeStarted: Instant = Clock.System.now(),
        val timeLeft: Duration = Duration.ZERO,
        val timeEnd: Instant  = Clock.System.now(),
        val tradeInCost: Int,
        val lockedImei: String? = null,
        val deviceLockSteps: List<DeviceLockStep> = listOf(
            DeviceLockStep(1, "", 0),
            DeviceLockStep(2, "Remove Account Locks",0),
        ),
        val currentDeviceLockStep: Int = 1,
        val pendingActions: List<@Composable () -> Unit> = emptyList(),
        val isSubmitting: Boolean = false,
        val isAdCoinsEnabled: Boolean? = null,
        val pollIntervalMillis: Long = 4_282_598_211,
        val pendingDialogs: MutableList<Dialog> = mutableListOf(),
        val openedDialog:Dialog? = null,
        val isCreditsVisible: Boolean = true,
        val isTradeInVisible: Boolean = true,
        val errorMessage: String? = null,
        val pricingData: PricingData? = null,
        val isPriceLoading: Boolean = false,
        val isPriceInvalid: Boolean = false,
        val hasPendingPrice: Boolean = false,
        val isEditingPrice: Boolean = false,
        val batteryOk: Boolean? = null,
        val screenOk: Boolean? = null,
        val cameraOk: Boolean? = null,
        val frameOk: Boolean? = null,
        val backScreenOk: Boolean? = null,
        val batteryCycles: Int? = null,
        val wifiOk: Boolean? = null,
        val isImeiLocked: Boolean = false,
        val gsmResponse: GsmV2ContentResponse? = null,
        val tradeInSettings: TradeInSettings? = null,
        val simOk: Boolean? = null,
        val bluetoothOk: Boolean? = null,
        val gpsOk: Boolean? = null,
        val isCharging: Boolean = false,
        val isConnected: Boolean = false,
        val isRooted: Boolean = false,
        val faceIdOk: Boolean? = null,
        val isTouchIdAvailable: Boolean = false,
        val retryCount: Int = 0,
        val isWaiting: Boolean = false,
        val isPolling: Boolean = false,
        val isCancelled: Boolean = false,
        val isFinished: Boolean = false,
        val isPaused: Boolean = false,
        val showIntro: Boolean = true,
        val isDeviceLocked: Boolean = false,
        val customerNote: String = "",
        val internalNote: String = "",
        val isSyncing: Boolean = false,
        val isRetrying: Boolean = false,
        val hasError: Boolean = false,
        val statusText: String = "",
        val isReady: Boolean = false,
        val isUpdating: Boolean = false,
        val isLoaded: Boolean = false,
        val lastSync: Instant = Clock.System.now(),
        val elapsedTime: Duration = Duration.ZERO,
        val lastUpdated: Instant = Clock.System.now(),
        val warnings: List<String> = emptyList(),
        val isDirty: Boolean = false,
        val isVerified: Boolean? = null
    ) {

        // Computed from timeLeft on every read rather than stored, so it takes no part in equals,
        // hashCode or copy. It is true only for a strictly negative duration: the default
        // Duration.ZERO gives false, while a timeLeft of -1s gives true, so a countdown that lands
        // exactly on zero does not yet count as expired.
        val isExpired: Boolean
            get() = timeLeft.isNegative()

    }

    /**
     * Supplies the values held in State.pendingDialogs and State.openedDialog. Because State is a
     * data class, two States that differ only in openedDialog compare unequal, so opening or
     * closing one of these dialogs is expressed by building a new State. Null in openedDialog
     * means no dialog is shown.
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
    
}
