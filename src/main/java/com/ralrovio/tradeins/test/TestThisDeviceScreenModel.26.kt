/*
 * Defines a Voyager screen model whose whole screen state is one immutable State record. That
 * record is seeded at construction from the user, store, customer, device-type, organization and
 * trade-in repositories. The injected repositories and utilities are kept as private properties
 * for member code to use. State carries test outcomes, damage grades, lock and carrier details,
 * activation and Wi-Fi alert flags, and a Dialog value that selects at most one modal. Because all
 * State properties are val, every change replaces the State with a new instance instead of
 * mutating fields.
 */
package com.ralrovio.tradeins.test

import androidx.compose.ui.graphics.ImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.PricingData
import com.adcentral.client.model.tradeins.TradeInSettings
import com.adcentral.client.model.tradeins.TradeinTabletManualTest
import com.ralrovio.gsm.client.GsmV2ContentResponse
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import kotlin.time.Duration
import kotlinx.coroutines.Job
import kotlinx.datetime.Instant

/**
 * Each repository read in the initial State runs once, in argument order, while the superclass
 * constructor argument is built. So the store, user, customer, organization, device type and
 * tablet manual test list reflect the moment of construction, and nothing here refreshes them.
 * allowActivateDevice is derived the same way: it is true only when the current device type is in
 * DeviceTypes.CAN_ACTIVATE_DEVICE, and getDeviceType is called a second time to compute it.
 * tabletDeviceRepository, configuration and hmacDigest lack val, so they are reachable only during
 * construction, not from later member functions.
 */
class TestThisDeviceScreenModel(
    private val orgRepository: OrgRepository,
    private val userInfoDeviceRepository: UserInfoDeviceRepository,
    private val platformUtils: PlatformUtils,
    private val tradeInRepository: TradeInRepository,
    private val deviceRepository: DeviceRepository,
    private val gsmRepository: GsmRepository,
    tabletDeviceRepository: Provider<TabletDeviceRepository>,
    private val usbDeviceRepository: UsbDeviceRepository,
    private val carrierLocksUtils: CarrierLocksUtils,
    private val bluetoothDeviceRepository: BluetoothDeviceRepository,
    private val audioTestRepository: AudioTestRepository,
    configuration: Configuration,
    private val time: Time,
    hmacDigest: HmacDigest,
    private val deviceRepositoryV2: DeviceRepositoryV2,
    private val manualTestRepository: ManualTestRepository,
    private val platformTestManager: PlatformTestManager
) : StateScreenModel<TestThisDeviceScreenModel.State>(TestThisDeviceScreenModel.State(
    type = DeviceTestTypes.AUTO,
    user = userInfoDeviceRepository.getCurrentStoreUser(),
    store = userInfoDeviceRepository.getCurrentStore(),
    deviceType = userInfoDeviceRepository.getDeviceType(),
    organization = orgRepository.getOrganization(),
    buybackUuid = "",
    buyBack = BuyBack(),
    customer = userInfoDeviceRepository.getCurrentStoreCustomer(),
    enableManualTests = true,
    batteryHealth = null,
    partsVerificationPassed = null,
    partsVerificationPassedScreen = null,
    internalDiagnosticsPassed = null,
    externalDiagnosticsPassed = null,
    openedMenu = null,
    pricesOpen = false,
    externalDiagnosticTests = null,
    faceIdTooltip = null,
    screenDamageLevel = null,
    screenEcoDamageLevel = null,
    backScreenDamageLevel = null,
    backScreenEcoDamageLevel = null,
    frameDamageLevel = null,
    frameEcoDamageLevel = null,
    cameraDamageLevel = null,
    wasReadingDevice = false,
    deviceLockStepsCompleted = listOf(),
    lockReviewOffer = false,
    isCarrierLocked = null,
    carrierLockColor = Green.value.toLong(),
    testingJobs = emptyList(),
    modal = null,
    isOpen = false,
    isFirstTest = true,
    carrierLockStatusFromApi = null,
    pricingData = null,
    passcodeConfiguredChanged = false,
    passcodeRequiresDeviceLocked = false,
    passcodeUpdated = false,
    accountLocksUpdated = false,
    passcodeNewValue = null,
    mDMNewValue = null,
    activationLockNewValue = null,
    iCloudNewValue = null,
    fMIPNewValue = null,
    profilesNewValue = null,
    googleNewValue = null,
    mdmRequiresActivation = false,
    gsmResult = null,
    tradeInSettings = null,
    haveAnAfterMarketReplacement = null,
    isOriginalOemSPencilIncluded = null,
    isFrontRearCameraWorking = null,
    useGpsForAndroid = false,
    useGpsForIos = false,
    useAudioJackForAndroid = false,
    deviceIsFinanced = null,
    isCarrierLockStatusDefinedByUser = false,
    partsVerificationAvailableKeys = 0,
    showDeviceActivationAlert = false,
    showInputCredentialsAlert = false,
    showManualActivationAlert = false,
    showDeviceRejectedAlert = false,
    showDeviceActivationResultAlert = false,
    activateAfterWifi = false,
    showInputWifiAlert = false,
    wifiSsid = "",
    wifiPassword = "",
    wifiSettingsExist = false,
    wrongWifiSsidOrWifiPassword = false,
    wrongEmailOrPassword = false,
    linkedId = "",
    skipSetupFirst = false,
    setupIsCompleted = false,
    allowActivateDevice = DeviceTypes.CAN_ACTIVATE_DEVICE.contains(userInfoDeviceRepository.getDeviceType()),
    timeActivationStarted = Instant.DISTANT_PAST,
    timeActivationLeft = Duration.ZERO,
    timeActivationEnd = Instant.DISTANT_PAST,
    tradeinTabletManualTests = tradeInRepository.getTradeinTabletManualTests(),
    deviceConnectionLost = false,
    isInContactWithLiquid = null
)) {
    // Selects which modal the screen shows. State.modal holds one of these values or null, so at
    // most one of these dialogs is selected at a time, and setting another replaces the previous
    // one. The activation, credential, manual activation, rejection and Wi-Fi alerts are not part
    // of this enum. They use separate Boolean flags in State and can be set independently of
    // modal.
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

    // Updates are made by copying; for example, state.copy(batteryHealth = 87) yields a new State
    // that differs only in that field. Most Boolean? results start as null, which gives three
    // states: null before a result is set, then true or false. Only qrCode relies on its default
    // when the initial state is built; the other defaulted fields are passed explicitly.
    // carrierLockColor keeps a color value converted to Long. The activation timing fields start
    // at Instant.DISTANT_PAST and Duration.ZERO until real times are written. testingJobs holds
    // coroutine Job handles, so any holder of a State snapshot can reach those jobs.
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
        val wasReadingDevice: Boolean,
        val deviceLockStepsCompleted: List<Int> = emptyList(),
        val lockReviewOffer: Boolean,
        val isCarrierLocked: Boolean?,
        val carrierLockColor: Long,
        val testingJobs: List<Job> = emptyList(),
        val modal: Dialog? = null,
        val isOpen: Boolean = false,
        val isFirstTest: Boolean = true,
        val carrierLockStatusFromApi: String? = null,
        val pricingData: PricingData?,
        val passcodeConfiguredChanged: Boolean = false,
        val passcodeRequiresDeviceLocked: Boolean = false,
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
        val timeActivationLeft: Duration,
        val timeActivationEnd: Instant,
        val tradeinTabletManualTests: List<TradeinTabletManualTest>,
        val deviceConnectionLost: Boolean,
        val isInContactWithLiquid: Boolean?
    )

}
