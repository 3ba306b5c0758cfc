/*
 * Runs the device-test step of a trade-in: it reads a connected iOS or Android device, takes the
 * user's cosmetic and manual answers, grades and prices the device, and submits or cancels the
 * trade-in. All screen data is one State value. The init block wires a combined flow that regrades
 * and reprices on every change to a grading input. Reading starts from getCurrentAdCoins once
 * credits cover tradeInCost, and runNewTestFlow restarts it for another device. Messages reach the
 * screen through eventsFlow, two java.util.Timer objects count down the test and activation
 * windows, and the lock helpers walk the device through numbered lock steps.
 */
package com.ralrovio.tradeins.test

import androidx.compose.ui.graphics.ImageBitmap
import ca.gosyer.appdirs.AppDirs
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.OrganizationTypes
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradein.TradeinTabletManualTestTypes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.PricingData
import com.adcentral.client.model.tradeins.TradeInSettings
import com.adcentral.client.model.tradeins.TradeinPrice
import com.adcentral.client.model.tradeins.TradeinTabletManualTest
import com.adcentral.client.model.tradeins.TradeinTabletManualTestResponse
import com.adcentral.localization.MR
import com.ralrovio.androiddevicetester.AndroidDeviceTester
import com.ralrovio.checkin.base.roundDecimal
import com.ralrovio.checkin.base.uiControls.generateQRCode
import com.ralrovio.checkin.device.test.toGraphModel
import com.ralrovio.checkin.device.test.toGraphModel as toIosGraphModel
import com.ralrovio.checkin.device.test.toIOSDataRepository
import com.ralrovio.checkin.device.toAndroidDataRepository
import com.ralrovio.checkin.device.toGraphModel
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.WifiSettings
import com.ralrovio.checkin.model.android.AndroidDeviceSummary
import com.ralrovio.checkin.model.device.IosDeviceSummary
import com.ralrovio.checkin.model.tradeins.DeviceLockStep
import com.ralrovio.checkin.repository.android.AndroidDataRepository
import com.ralrovio.checkin.repository.checkIn.CheckInRepository
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.checkin.server.model.customer.CustomerResult
import com.ralrovio.checkin.server.model.device.CheckInDeviceLogsRequest
import com.ralrovio.checkin.server.model.device.FileStatus
import com.ralrovio.checkin.server.model.device.LocalDeviceCheckInFile
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticRequestCreditsInfo
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.coroutines.launchIO
import com.ralrovio.coroutines.throwIfCancellation
import com.ralrovio.downloader.FileDownloader
import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import com.ralrovio.gsm.client.GsmV2ContentResponse
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.gsm.client.PrologServiceStatusResponse
import com.ralrovio.iosdevicetester.ActivationState
import com.ralrovio.iosdevicetester.AndroidBatteryHealth
import com.ralrovio.iosdevicetester.DeviceAccountLocksInfo
import com.ralrovio.iosdevicetester.DeviceBasicInfo
import com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DevicePartsVerificationInfo
import com.ralrovio.iosdevicetester.DeviceStatusInfo
import com.ralrovio.iosdevicetester.ExternalDiagnosticTestResult
import com.ralrovio.iosdevicetester.InternalDiagnosticTestResult
import com.ralrovio.iosdevicetester.IosCosmeticTestResult
import com.ralrovio.iosdevicetester.IosDeviceActivationStatus
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo
import com.ralrovio.iosdevicetester.IosDeviceSetupStatusInfo
import com.ralrovio.iosdevicetester.IosDeviceTester
import com.ralrovio.iosdevicetester.IosPartVerificationResult
import java.io.File
import java.util.Base64
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Screen model for the device test step of a trade-in. State starts at step 2 with the given type,
 * user, store, device type, organization and buyback uuid.
 *
 * Screen model whose whole UI state is one immutable State value. Voyager's StateScreenModel
 * exposes it as a StateFlow, so a change means replacing the State instance rather than mutating
 * fields.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TestThisDeviceScreenModel(
    type: DeviceTestTypes,
    user: User,
    store: Store,
    deviceType: DeviceTypes,
    organization: Organization,
    buybackUuid: String,
    internal val quoteId: Int?,
    internal val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository,
    private val customerRepository: CustomerRepository,
    internal val deviceDataRepository: DeviceDataRepository,
    internal val androidDataRepository: AndroidDataRepository,
    private val checkInRepository: CheckInRepository,
    private val utilRepository: UtilRepository,
) : StateScreenModel<TestThisDeviceScreenModel.State>(
    TestThisDeviceScreenModel.State(
        type,
        user,
        store,
        deviceType,
        organization,
        buybackUuid,
        currentStep = 2,
        tradeInCost = 2,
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
        testingJobs = mutableListOf(),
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
        timeActivationStarted = Instant.DISTANT_PAST,
        timeActivationLeft = Duration.ZERO,
        timeActivationEnd = Instant.DISTANT_PAST,
        deviceConnectionLost = false,
        isInContactWithLiquid = null
    )
) {

    // Counts down the test window that startTimer opens. A cancelled java.util.Timer cannot take
    // new tasks, so startTimer cancels it and builds a fresh one on every start. onDispose cancels
    // the last one.
    private var timer = Timer()
    // Counts down the five-minute activation window. startActivationTimer replaces it on each
    // start for the same reason as timer. onStopActivationTimer, onHideDeviceRejectedAlert,
    // startSetupUpdater, onDispose and the task itself on expiry cancel it.
    private var activationTimer = Timer()

    // Built with no replay and no buffer. emit therefore suspends until every current collector
    // has taken the event, and an event emitted while nothing collects is lost. That is why most
    // emits here run inside a launched coroutine rather than on the caller's thread. It is
    // internal so job classes and extensions of this model can send events too.
    internal val eventsMutableFlow = MutableSharedFlow<Events>()
    // Read-only view for the screen. Only this model and its internal helpers emit into the
    // mutable flow behind it.
    val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()

    // Restart signal for the two read loops. readAndroidDevice and readIosDevice combine it with
    // the connected-device list, so each emission makes mapLatest cancel the running read and
    // start again with the current devices. combine emits nothing until both sources have produced
    // a value, which is why each loop hooks StartSignalEmitter into onSubscription. onRunNewTest
    // and onCloseDeviceState emit here.
    private val runNewTestFlow = MutableSharedFlow<Unit>()

    /** The state as the iOS read (RunIosDeviceTest.kt), an extension of this model, updates it. */
    internal val mutableStateOfRead get() = mutableState

    // Runs once when the model is built. The grading-mode presets are written to State before the
    // grading flow is collected, so its first pass already sees them. The QR code, buyback and
    // settings loads are independent coroutines whose results arrive in any order.
    init {
        // A failure while reading the stored Wi-Fi settings must not abort building the model. It
        // is printed, and the Wi-Fi fields keep their empty defaults, so activateDevice will ask
        // for Wi-Fi later.
        try {
            refreshWifiSettings()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // Presets by grading mode. STANDARD leaves every manual answer null, so each question the
        // grading gates wait for must be answered by the user.
        when (state.value.organization.tradeinGradingMode) {
            TradeinGradingModes.STANDARD -> {

            }

            // CMR starts the ambient and screen levels at NONE and marks the pen as included, so
            // neither the screen choice nor the pen question holds the grade back in this mode.
            TradeinGradingModes.CMR_MODE -> {
                mutableState.update {
                    it.copy(
                        gradingAmbient = DamageLevel.NONE,
                        screenDamageLevel = DamageLevel.NONE,
                        isOriginalOemSPencilIncluded = true
                    )
                }
            }

            // ECO only presets the pen answer. Its screen level is the separate
            // screenEcoDamageLevel, which stays null until the user chooses it.
            TradeinGradingModes.ECO_MODE -> {
                mutableState.update {
                    it.copy(
                        isOriginalOemSPencilIncluded = true
                    )
                }
            }
        }
        // Compares the credit balance with tradeInCost, which is 2 as passed above. With true, it
        // either opens NotEnoughAdCoins or starts reading the device of this test type, so a model
        // built without enough credits reads nothing from here.
        getCurrentAdCoins(true)

        // Collects every input of the grading into one ManualTestsChecks value
        state.map {
            // Rebuilds the grading inputs from the whole State on every state change. A null
            // result clears the grade and prices in the first step below.
            getGradingData(it, deviceType)
        }.combine(
            state.map {
                // Each extra input is mapped out of State and passed through its own
                // distinctUntilChanged, so it re-emits only when that field really changes.
                // combine then re-emits with the latest value of every source whenever any one of
                // them does.
                it.prologResponse
            }.distinctUntilChanged()
        ) { gradingData, prologResponse ->
            ManualTestsChecks(gradingData, prologResponse, null, null, null, null, null)
        }.combine(
            state.map {
                // Feeds the STANDARD carrier mode below. A null value there stops pricing but not
                // grading.
                it.isCarrierLocked
            }.distinctUntilChanged()
        ) { checks, isCarrierLocked ->
            checks.copy(isCarrierLocked = isCarrierLocked)
        }.combine(
            state.map {
                // ManualTestsChecks starts with these answers as null, and each combine step fills
                // in one of them by copy, so the final value holds every input of one pass.
                it.haveAnAfterMarketReplacement
            }.distinctUntilChanged()
        ) { checks, haveAnAfterMarketReplacement ->
            checks.copy(haveAnAfterMarketReplacement = haveAnAfterMarketReplacement)
        }.combine(
            state.map {
                // The pen answer holds the grade back only for STANDARD tablets, as the gate below
                // shows.
                it.isOriginalOemSPencilIncluded
            }.distinctUntilChanged()
        ) { checks, isOriginalOemSPencilIncluded ->
            checks.copy(isOriginalOemSPencilIncluded = isOriginalOemSPencilIncluded)
        }.combine(
            state.map {
                // The liquid answer gates grading only when the settings ask for it. The CMR grade
                // checks read the flag from state.value rather than from this field.
                it.isInContactWithLiquid
            }.distinctUntilChanged()
        ) { checks, isInContactWithLiquid ->
            checks.copy(isInContactWithLiquid = isInContactWithLiquid)
        }.combine(
            state.map {
                // false forces grade D in every mode. null does not hold grading back.
                it.isFrontRearCameraWorking
            }.distinctUntilChanged()
        ) { checks, isFrontRearCameraWorking ->
            checks.copy(isFrontRearCameraWorking = isFrontRearCameraWorking)
        }.distinctUntilChanged()
            .onEach { checks ->
                fun DamageLevel?.orNone(): DamageLevel = this ?: DamageLevel.NONE

                // Destructures by position, so these names follow the order of ManualTestsChecks'
                // properties. Reordering those properties would silently swap these values.
                val (
                    gradingData,
                    prologResponse,
                    isCarrierLocked,
                    haveAnAfterMarketReplacement,
                    isOriginalOemSPencilIncluded,
                    isInContactWithLiquid,
                    isFrontRearCameraWorking
                ) = checks
                // Incomplete inputs reset every grading and price field, so no grade or price from
                // an earlier pass stays on screen.
                if (gradingData == null) {
                    mutableState.update {
                        it.copy(
                            hasGrading = false,
                            suggestedPrice = 0f,
                            guaranteedPrice = 0f,
                            profit = 0f,
                            grade = null,
                            gradingCompleted = null,
                            pricingData = null
                        )
                    }
                    // return@onEach ends only this pass. The flow keeps collecting, and the next
                    // state change tries again.
                    return@onEach
                }
                // Waits until every manual question shown to the user has been answered
                if (state.value.tradeInSettings?.showAftermarketOptions == true && haveAnAfterMarketReplacement == null) {
                    return@onEach
                }
                // Only STANDARD tablets must answer the pencil question. CMR and ECO preset
                // isOriginalOemSPencilIncluded in init.
                if (state.value.organization.tradeinGradingMode == TradeinGradingModes.STANDARD && state.value.deviceType == DeviceTypes.TABLET && isOriginalOemSPencilIncluded == null) {
                    return@onEach
                }
                // Like the aftermarket question, the liquid answer is only awaited while the
                // loaded settings ask for it. Before tradeInSettings arrives, both checks are
                // false, so grading does not wait for these answers.
                if (state.value.tradeInSettings?.showContactWithLiquid == true && isInContactWithLiquid == null) {
                    return@onEach
                }
                // An aftermarket replacement or a camera reported as not working gives D in every
                // mode, before the mode's own ladder is consulted. D is outside the ECO ladder, so
                // ECO phone pricing below reaches its else branch and pays notWorkingPrice when a
                // catalogue price exists.
                val grading =
                    if ((haveAnAfterMarketReplacement == true) || (isFrontRearCameraWorking == false)) {
                        TradeinGradingTypes.D
                    } else {
                        when (state.value.organization.tradeinGradingMode) {
                            // ECO checks run from best to worst, and the first match wins.
                            // isBroken comes first, so failing diagnostics give NOT_WORKING
                            // whatever the cosmetics. Example: the eco levels COMME_NUOVO,
                            // NO_GRAFFI, COMME_NUOVO, COMME_NUOVO fail A_PLUS and match A_MINUS.
                            // Four null levels match nothing and also end as NOT_WORKING.
                            TradeinGradingModes.ECO_MODE -> {
                                when {
                                    gradingData.isBroken() -> TradeinGradingTypes.NOT_WORKING
                                    gradingData.isGradeAPlus() -> TradeinGradingTypes.A_PLUS
                                    gradingData.isGradeAMinus() -> TradeinGradingTypes.A_MINUS
                                    gradingData.isGradeBPlus() -> TradeinGradingTypes.B_PLUS
                                    gradingData.isGradeBMinus() -> TradeinGradingTypes.B_MINUS
                                    gradingData.isGradeCPlus() -> TradeinGradingTypes.C_PLUS
                                    gradingData.isGradeCMinus() -> TradeinGradingTypes.C_MINUS
                                    else -> TradeinGradingTypes.NOT_WORKING
                                }
                            }
                            // CMR and STANDARD try A, B, C and D in that order. Until a device is
                            // read, the test type defaults to IOS. Example for STANDARD iOS with
                            // both diagnostics and parts passed and no damage: battery 88 gives A;
                            // battery 84 fails A's 85..100 and gives B; battery 70 gives C;
                            // battery 50 falls through to D.
                            TradeinGradingModes.CMR_MODE, TradeinGradingModes.STANDARD -> {
                                when {
                                    gradingData.isGradeA(
                                        state.value.organization.tradeinGradingMode,
                                        state.value.isInContactWithLiquid,
                                        state.value.test?.testType ?: DeviceTestTypes.IOS
                                    ) -> TradeinGradingTypes.A
                                    gradingData.isGradeB(
                                        state.value.organization.tradeinGradingMode,
                                        state.value.isInContactWithLiquid,
                                        state.value.test?.testType ?: DeviceTestTypes.IOS
                                    ) -> TradeinGradingTypes.B
                                    gradingData.isGradeC(
                                        state.value.organization.tradeinGradingMode,
                                        state.value.isInContactWithLiquid,
                                        state.value.test?.testType ?: DeviceTestTypes.IOS
                                    ) -> TradeinGradingTypes.C
                                    gradingData.isGradeD(
                                        state.value.organization.tradeinGradingMode,
                                        state.value.isInContactWithLiquid,
                                        state.value.test?.testType ?: DeviceTestTypes.IOS
                                    ) -> TradeinGradingTypes.D
                                    else -> TradeinGradingTypes.D
                                }
                            }
                        }
                    }
                // The grade is published before pricing, so the screen shows it even while the
                // pricing below still waits for prologResponse or the carrier answer.
                mutableState.update {
                    it.copy(
                        hasGrading = true,
                        grade = grading,
                        gradingCompleted = true
                    )
                }
                // A device with an IMEI can only be priced once the Prolog check is back
                when (state.value.deviceType) {
                    // A smartphone is never priced without prologResponse. This pass ends, and the
                    // next change of prologResponse runs it again.
                    DeviceTypes.SMARTPHONE -> {
                        prologResponse ?: return@onEach
                    }
                    // A tablet waits for prologResponse only when its read test reports an IMEI.
                    // The empty branches let a tablet without one go straight to pricing. A tablet
                    // with no read test yet also waits.
                    DeviceTypes.TABLET -> {
                        val test = state.value.test
                        if (test is DeviceTest.Android) {
                            if (test.deviceBasicInfo.imei == null) {

                            } else {
                                prologResponse ?: return@onEach
                            }
                        } else if (test is DeviceTest.IOS) {
                            if (test.deviceBasicInfo.imei == null) {

                            } else {
                                prologResponse ?: return@onEach
                            }
                        } else {
                            prologResponse ?: return@onEach
                        }
                    }
                    else -> {
                        prologResponse ?: return@onEach
                    }
                }
                // ECO and CMR always price as UNLOCKED. STANDARD prices a financed device as
                // LOCKED whatever the user said, and otherwise follows isCarrierLocked. While that
                // answer is null, the pass ends here, after grading but before any price.
                val carrierMode = when (state.value.organization.tradeinGradingMode) {
                    TradeinGradingModes.ECO_MODE, TradeinGradingModes.CMR_MODE -> {
                        DeviceCarrierModes.UNLOCKED
                    }
                    TradeinGradingModes.STANDARD -> {
                        when {
                            deviceDataRepository.deviceIsFinancedFromProlog(prologResponse) -> DeviceCarrierModes.LOCKED

                            isCarrierLocked == true -> DeviceCarrierModes.LOCKED
                            isCarrierLocked == false -> DeviceCarrierModes.UNLOCKED
                            else -> return@onEach
                        }
                    }
                }
                // PricingData is built from the grade and the model name and memory of the read
                // test. A missing test or field becomes "" and 0. The country falls back to "IT"
                // in CMR and ECO and to "US" in STANDARD.
                var pricingData = when (state.value.organization.tradeinGradingMode) {
                    TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> {
                        val test = state.value.test
                        val modelName = when (test) {
                            is DeviceTest.Android -> test.deviceBasicInfo.modelName
                            is DeviceTest.IOS -> test.deviceBasicInfo.modelName
                            else -> null
                        } ?: ""
                        val memory = when (test) {
                            is DeviceTest.Android -> test.deviceBasicInfo.memory
                            is DeviceTest.IOS -> test.deviceBasicInfo.memory
                            else -> null
                        } ?: 0
                        // All three flags are false here. The CMR and ECO price below takes only
                        // pricingData's capacity from this value.
                        PricingData(
                            grading,
                            organization.id,
                            modelName,
                            store.country?.code ?: "IT",
                            memory,
                            carrierMode,
                            false,
                            false,
                            false
                        )
                    }
                    TradeinGradingModes.STANDARD -> {
                        // Only excessive back or camera damage counts toward hasExcessiveDamage. A
                        // null level counts as NONE through orNone.
                        val hasExcessiveDamage =
                            gradingData.backScreenDamageLevel.orNone() == DamageLevel.EXCESSIVE ||
                                gradingData.cameraDamageLevel.orNone() == DamageLevel.EXCESSIVE
                        val isNotLargeCarrier = !deviceDataRepository.prologIsLargeCarrierFromFinancedId(prologResponse)
                        // Enterprise organizations price with their own id. Any other type uses
                        // the id from getAdCentralOrganizationId, or 0 when that id is missing or
                        // not a number.
                        val organizationId = if (state.value.organization.type == OrganizationTypes.ENTERPRISE) {
                            organization.id
                        } else {
                            organizationRepository.getAdCentralOrganizationId()?.toIntOrNull() ?: 0
                        }
                        val test = state.value.test
                        val modelName = when (test) {
                            is DeviceTest.Android -> test.deviceBasicInfo.modelName
                            is DeviceTest.IOS -> test.deviceBasicInfo.modelName
                            else -> null
                        } ?: ""
                        val memory = when (test) {
                            is DeviceTest.Android -> test.deviceBasicInfo.memory
                            is DeviceTest.IOS -> test.deviceBasicInfo.memory
                            else -> null
                        } ?: 0
                        // Only a tablet whose pen answer is false counts as missing its pen. A
                        // null answer and every other device type do not.
                        val missingOemPencil = when (deviceType) {
                            DeviceTypes.SMARTPHONE -> false
                            DeviceTypes.TABLET -> state.value.isOriginalOemSPencilIncluded == false
                            else -> false
                        }
                        PricingData(
                            grading,
                            organizationId,
                            modelName,
                            store.country?.code ?: "US",
                            memory,
                            carrierMode,
                            hasExcessiveDamage,
                            isNotLargeCarrier,
                            missingOemPencil
                        )
                    }
                }
                // Each mode now turns the grade into prices. CMR and ECO look up a catalogue entry
                // and derive one figure from it. STANDARD asks getFinalPricing for a guaranteed
                // and a public price.
                when (state.value.organization.tradeinGradingMode) {
                    TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> {
                        // Used only for non-enterprise organizations, with 0 when it is missing or
                        // not numeric.
                        val mainStreamOrganization = organizationRepository.getAdCentralOrganizationId()?.toIntOrNull()
                        // Brand aliases reported by the device database, mapped to the catalogue brand
                        val asusAliasBrand = listOf("asustek computer inc", "asus")
                        val xiaomiAliasBrand = listOf("redmi", "poco", "pocophone", "mi", "xiaomi")
                        val onePlusAliasBrand = listOf("1+", "oneplus")
                        // The brand is lowercased and trimmed before it is matched against the
                        // alias lists, so padding or casing in the reported brand does not stop a
                        // match. An unmatched or null brand falls back below.
                        val normalizedBrand = state.value.gsmResult?.brandName?.lowercase()?.trim()
                        val brandName = when (normalizedBrand) {
                            in asusAliasBrand -> "Asus"
                            in xiaomiAliasBrand -> "Xiaomi"
                            in onePlusAliasBrand -> "OnePlus"
                            else -> when (state.value.deviceType) {
                                // The fallback keeps the original casing. Phones use the GSM
                                // brand, tablets the brand from their own read test, and any other
                                // device type gets "".
                                DeviceTypes.SMARTPHONE -> state.value.gsmResult?.brandName?.trim() ?: ""
                                DeviceTypes.TABLET -> when (val test = state.value.test) {
                                    is DeviceTest.Android -> test.deviceBasicInfo.brand?.trim() ?: ""
                                    is DeviceTest.IOS -> test.deviceBasicInfo.brand?.trim() ?: ""
                                    else -> ""
                                }
                                else -> ""
                            }
                        }
                        // First key for the catalogue lookup: the GSM marketing name for Android
                        // phones, and the read model name for Android tablets and iOS devices. A
                        // null value makes the lookup use the GSM marketing name instead.
                        val deviceName = when (val test = state.value.test) {
                            is DeviceTest.Android -> when (state.value.deviceType) {
                                DeviceTypes.SMARTPHONE -> state.value.gsmResult?.marketingName ?: ""
                                DeviceTypes.TABLET -> test.deviceBasicInfo.modelName ?: ""
                                else -> null
                            }
                            is DeviceTest.IOS -> test.deviceBasicInfo.modelName
                            else -> null
                        }
                        // Second key, tried when the first finds nothing: the GSM model name for
                        // Android phones, and the read model number for tablets and iOS. A null
                        // value falls back to the GSM model name.
                        val modelNumber = when (val test = state.value.test) {
                            is DeviceTest.Android -> when (state.value.deviceType) {
                                DeviceTypes.SMARTPHONE -> state.value.gsmResult?.modelName ?: ""
                                DeviceTypes.TABLET -> test.deviceBasicInfo.modelNumber ?: ""
                                else -> null
                            }
                            is DeviceTest.IOS -> test.deviceBasicInfo.modelNumber
                            else -> null
                        }
                        val organizationId = if (state.value.organization.type == OrganizationTypes.ENTERPRISE) {
                            state.value.organization.id
                        } else {
                            mainStreamOrganization ?: 0
                        }
                        // Looks the device up by its name first and falls back to its model number
                        val topPricing = tradeInsRepository.getTradeInPricingModel(
                            organizationId,
                            state.value.store.country?.code ?: "IT",
                            brandName,
                            deviceName ?: state.value.gsmResult?.marketingName ?: "",
                            pricingData.capacity,
                            DeviceCarrierModes.UNLOCKED
                        ) ?: tradeInsRepository.getTradeInPricingModel(
                            organizationId,
                            state.value.store.country?.code ?: "IT",
                            brandName,
                            modelNumber ?: state.value.gsmResult?.modelName ?: "",
                            pricingData.capacity,
                            DeviceCarrierModes.UNLOCKED
                        )
                        // CMR: grade D pays the catalogue's notWorkingPrice, or 2.0 without an
                        // entry. A and B pay the full price and C pays half. Example: a catalogue
                        // price of 300 gives 300 for A or B and 150 for C. No entry, or a price of
                        // zero or less, gives 2.0.
                        val price = when (state.value.organization.tradeinGradingMode) {
                            TradeinGradingModes.CMR_MODE -> {
                                if (grading == TradeinGradingTypes.D) {
                                    topPricing?.notWorkingPrice ?: 2.0
                                } else if (topPricing != null && topPricing.price > 0.0) {
                                    when (grading) {
                                        TradeinGradingTypes.A -> topPricing.price
                                        TradeinGradingTypes.B -> topPricing.price
                                        TradeinGradingTypes.C -> topPricing.price * 0.5
                                        TradeinGradingTypes.D -> topPricing.notWorkingPrice
                                        else -> topPricing.notWorkingPrice
                                    }
                                } else {
                                    2.0
                                }
                            }
                            // ECO scales the catalogue price by grade and then cuts five percent
                            // for battery health of 85 or less. Example: price 400 and B_MINUS
                            // give 320; with battery 85 that becomes 304, while battery 86 keeps
                            // 320.
                            TradeinGradingModes.ECO_MODE -> {
                                if (grading == TradeinGradingTypes.NOT_WORKING) {
                                    topPricing?.notWorkingPrice ?: 2.0
                                } else if (topPricing != null && topPricing.price > 0.0) {
                                    val gradePrice = when (grading) {
                                        TradeinGradingTypes.A_PLUS -> topPricing.price
                                        TradeinGradingTypes.A_MINUS -> topPricing.price * 0.95
                                        TradeinGradingTypes.B_PLUS -> topPricing.price * 0.9
                                        TradeinGradingTypes.B_MINUS -> topPricing.price * 0.8
                                        TradeinGradingTypes.C_PLUS -> topPricing.price * 0.5
                                        TradeinGradingTypes.C_MINUS -> topPricing.price * 0.2
                                        else -> topPricing.notWorkingPrice
                                    }
                                    // A worn battery lowers the price by five percent
                                    if (gradingData.batteryHealth <= 85) gradePrice * 0.95 else gradePrice
                                } else {
                                    2.0
                                }
                            }
                            else -> 0.0
                        }
                        // Tablets do not use the price from above. They start again from the
                        // catalogue price and subtract the grade's percentage plus every
                        // manual-test reduction. Example: price 200, B_PLUS (10) and manual
                        // reductions totalling 15 give 200 × 0.75 = 150. Grades outside the ECO
                        // ladder count as 100, and a total of 100 or more gives 2.0.
                        val finalPrice = when (state.value.deviceType) {
                            DeviceTypes.SMARTPHONE -> price
                            DeviceTypes.TABLET -> {
                                val gradingReduction = when (grading) {
                                    TradeinGradingTypes.A_PLUS -> 0
                                    TradeinGradingTypes.A_MINUS -> 5
                                    TradeinGradingTypes.B_PLUS -> 10
                                    TradeinGradingTypes.B_MINUS -> 20
                                    TradeinGradingTypes.C_PLUS -> 50
                                    TradeinGradingTypes.C_MINUS -> 80
                                    else -> 100
                                }
                                val manualTestsReduction = state.value.tradeinTabletManualTests.sumOf { it.reduction }
                                val reduction = gradingReduction + manualTestsReduction
                                when {
                                    reduction >= 100 -> 2.0
                                    topPricing != null && topPricing.price > 0.0 -> topPricing.price * ((100 - reduction) / 100.0)
                                    else -> 2.0
                                }
                            }
                            else -> price
                        }
                        // All three figures get the same rounded value here. hasEditedPrice is not
                        // consulted, so a regrade in CMR or ECO replaces a price the user typed
                        // in.
                        mutableState.update {
                            it.copy(
                                suggestedPrice = finalPrice.roundDecimal(),
                                guaranteedPrice = finalPrice.roundDecimal(),
                                profit = finalPrice.roundDecimal(),
                                pricingData = pricingData
                            )
                        }
                    }
                    // The pricing of this mode rests on getFinalPricing. pricingData is a var, so
                    // the name that the lookups used is stored together with the prices.
                    TradeinGradingModes.STANDARD -> {
                        val iosDeviceName = when (val test = state.value.test) {
                            is DeviceTest.IOS -> test.deviceBasicInfo.modelName
                            else -> null
                        }
                        val test = state.value.test
                        // Android tries up to three names in turn. First the GSM marketing name
                        // (phones) or the model name (tablets), then the GSM model name or the
                        // model number, then the read model name. pricingData is reassigned only
                        // for the first two attempts, so after a match on the third attempt the
                        // stored pricingData carries the second name.
                        val tradeinPrice: TradeinPrice? = if (test is DeviceTest.Android) {
                            // Tries the marketing name, then the model number, then the model name
                            pricingData = pricingData.copy(
                                modelName = when (state.value.deviceType) {
                                    DeviceTypes.SMARTPHONE -> state.value.gsmResult?.marketingName ?: ""
                                    DeviceTypes.TABLET -> test.deviceBasicInfo.modelName ?: ""
                                    else -> ""
                                }
                            )
                            tradeInsRepository.getFinalPricing(pricingData) ?: run {
                                pricingData = pricingData.copy(
                                    modelName = when (state.value.deviceType) {
                                        DeviceTypes.SMARTPHONE -> state.value.gsmResult?.modelName ?: ""
                                        DeviceTypes.TABLET -> test.deviceBasicInfo.modelNumber ?: ""
                                        else -> ""
                                    }
                                )
                                tradeInsRepository.getFinalPricing(pricingData)
                            } ?: tradeInsRepository.getFinalPricing(
                                pricingData.copy(modelName = test.deviceBasicInfo.modelName ?: "")
                            )
                        } else {
                            // Other tests try twice. When an iOS model name exists, both attempts
                            // send it. Without one, the GSM marketing name and then the GSM model
                            // name are tried.
                            tradeInsRepository.getFinalPricing(
                                pricingData.copy(modelName = iosDeviceName ?: state.value.gsmResult?.marketingName ?: "")
                            ) ?: tradeInsRepository.getFinalPricing(
                                pricingData.copy(modelName = iosDeviceName ?: state.value.gsmResult?.modelName ?: "")
                            )
                        }
                        // Without a price, the pass warns and stops. The new grade stays, but the
                        // prices from the previous pass remain in State.
                        if (tradeinPrice == null) {
                            eventsMutableFlow.emit(
                                Events.Notification(
                                    MR.strings.unexpected_error.localized(),
                                    MR.strings.no_price_found.localized(),
                                    NotificationType.WARNING
                                )
                            )
                            return@onEach
                        }
                        val guaranteedPriceValue = tradeinPrice.guaranteedPrice
                        // Once the user has edited the price, it stays the suggested price on
                        // every later pass.
                        val suggestedPrice =
                            if (state.value.hasEditedPrice) state.value.suggestedPrice else tradeinPrice.publicPrice
                        // Tablet manual reductions are percentages of the guaranteed price. For
                        // example, 150 with a total of 30 gives 105. A total of 100 or more, or a price
                        // of zero or less, gives 2.
                        val finalGuaranteedPrice = when (state.value.deviceType) {
                            DeviceTypes.TABLET -> {
                                val totalMinus = state.value.tradeinTabletManualTests.sumOf { it.reduction }
                                when {
                                    totalMinus >= 100 -> 2f
                                    guaranteedPriceValue > 0.0 -> (guaranteedPriceValue * ((100 - totalMinus) / 100.0)).toFloat()
                                    else -> 2f
                                }
                            }
                            else -> guaranteedPriceValue
                        }
                        // A price the user edited is already final and stays as it is. Otherwise, at a
                        // total of 100 or more, or with a price of zero or less, the suggested price is 2.
                        val finalSuggestedPriceValue = when (state.value.deviceType) {
                            DeviceTypes.TABLET -> {
                                val totalMinus = state.value.tradeinTabletManualTests.sumOf { it.reduction }
                                when {
                                    state.value.hasEditedPrice -> suggestedPrice
                                    totalMinus >= 100 -> 2f
                                    suggestedPrice > 0.0 -> (suggestedPrice * ((100 - totalMinus) / 100.0)).toFloat()
                                    else -> 2f
                                }
                            }
                            else -> suggestedPrice
                        }
                        // Example: a guaranteed price of 120 and a suggested price of 90 give a
                        // profit of 30. A suggested price of 130 gives 0, never a negative figure.
                        val profitAmount =
                            (finalGuaranteedPrice - finalSuggestedPriceValue).coerceAtLeast(0f)
                        // Only the price fields and pricingData change here; the grade was written
                        // earlier in this pass.
                        mutableState.update {
                            it.copy(
                                suggestedPrice = finalSuggestedPriceValue,
                                guaranteedPrice = finalGuaranteedPrice,
                                profit = profitAmount,
                                pricingData = pricingData
                            )
                        }
                    }
                }
                // Reached only after a pass that priced the device; every early return above skips
                // it. It runs in its own coroutine, so the collector goes on to the next state
                // change without waiting.
                screenModelScope.launchDefault {
                    updateBuyBackGrade()
                }
            }
            .launchIn(screenModelScope)

        // Runs in its own coroutine from buybackUuid. A null bitmap leaves qrCode null.
        screenModelScope.launchDefault {
            val qrCodeBitmap = generateQRCode(state.value.buybackUuid)
            if (qrCodeBitmap != null) {
                mutableState.update {
                    it.copy(
                        qrCode = qrCodeBitmap
                    )
                }
            }
        }

        screenModelScope.launchDefault {
            // The buyback loads independently of the device read. Until it arrives, State holds
            // the default buyBack with id -1, and that is the id any call keyed by buyBack.id
            // would use.
            val buyBack = tradeInsRepository.getBuyBack(buybackUuid)
            if (buyBack != null) {
                mutableState.update {
                    it.copy(
                        buyBack = buyBack
                    )
                }
                // The customer is fetched only after the buyback is in State, because
                // onFetchCustomer reads the customerId from there.
                onFetchCustomer()
            } else {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.failed_load_tradein.localized(),
                        NotificationType.ERROR
                    )
                )
            }
        }

        // Until this load finishes, tradeInSettings is null, so the settings-driven checks in the
        // grading flow and in getGSMImeiStatus act as if the options were off. Enterprise
        // organizations load their own settings. Others use the id from
        // getAdCentralOrganizationId, or 0, and the country falls back to "US".
        screenModelScope.launchDefault {
            val data = state.value
            val adCentralId = organizationRepository.getAdCentralOrganizationId()?.toIntOrNull()
            val settings = if (data.organization.type == OrganizationTypes.ENTERPRISE) {
                tradeInsRepository.getTradeInSettings(
                    state.value.organization.id,
                    data.store.country?.code ?: "US"
                )
            } else {
                tradeInsRepository.getTradeInSettings(
                    adCentralId ?: 0,
                    data.store.country?.code ?: "US"
                )
            }
            mutableState.update {
                it.copy(
                    tradeInSettings = settings
                )
            }
        }
    }

    // Maps one State to its GradingData through the same collector as GradingDataFlow.
    private suspend fun getGradingData(state: State, deviceType: DeviceTypes): GradingData? {
        // The collector is fed a single State and passes what it derives to the lambda, which
        // keeps it. When nothing is passed on, the result stays null.
        var gradingData: GradingData? = null
        GradingDataMapCollector<State>({ gradingData = it }, deviceType, this).emit(state)
        return gradingData
    }

    // True when at least one of the hardware tests enabled for this platform succeeded.
    fun DeviceExternalDiagnosticsInfo.anyTestsPassed(): Boolean = when (this) {
        is DeviceExternalDiagnosticsInfo.Android -> {
            // Unlike testsPassed, which needs every check, one successful check is enough here.
            // The lists match those of the Android and iOS testsPassed.
            val tests = mutableListOf(
                touchscreen,
                fingerprint,
                proximity,
                volumeUp,
                volumeDown,
                powerButton
            )

            // GPS and the audio jack join the list only when State enables them, the same switches
            // that testsPassed reads.
            if (state.value.useGpsForAndroid) tests += gps
            if (state.value.useAudioJackForAndroid) tests += audioJack

            tests.any { it.isSuccess() }
        }
        is DeviceExternalDiagnosticsInfo.IOS -> {
            val tests = mutableListOf(
                touchscreen,
                ringerOn,
                ringerOff,
                actionButton,
                captureButton,
                homeButton,
                audioJack,
                touchId,
                faceId,
                proximity,
                volumeUp,
                volumeDown,
                powerButton
            )

            if (state.value.useGpsForIos) tests += gps

            tests.any { it.isSuccess() }
        }
    }

    // One lookup serves two uses. With showNotEnoughAdCoins true, it is also the gate that starts
    // reading a device. With false, it only refreshes actualDiagnosticCredits.
    internal fun getCurrentAdCoins(showNotEnoughAdCoins: Boolean) {
        screenModelScope.launchDefault {
            when (val response = organizationRepository.findDiagnosticCredits(
                state.value.store.verifiedId(),
                state.value.store.organizationId
            )) {
                is DiagnosticCreditsResponse.Success -> {
                    if (showNotEnoughAdCoins) {
                        // Example with tradeInCost 2: a balance of 1 opens NotEnoughAdCoins and
                        // reads nothing; a balance of 2 or more starts the read for this test
                        // type. MANUAL tests never start a read here.
                        if ((response.diagnosticCredits) < state.value.tradeInCost) {
                            mutableState.update {
                                it.copy(
                                    modal = Dialog.NotEnoughAdCoins
                                )
                            }
                        } else {
                            when(state.value.type) {
                                DeviceTestTypes.IOS -> readIosDevice()
                                DeviceTestTypes.ANDROID -> readAndroidDevice()
                                DeviceTestTypes.MANUAL -> {}
                            }
                        }
                    }

                    // The balance is stored in both cases of the flag, after the read has been
                    // started or the dialog opened.
                    mutableState.update { it.copy(actualDiagnosticCredits = response.diagnosticCredits) }
                }
                is DiagnosticCreditsResponse.Error -> {
                    // A failed lookup only notifies. No read starts, and actualDiagnosticCredits
                    // keeps its old value.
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

    // Marks the accessory-settings fetch as finished before anything else. A buyBack whose
    // customerId is -1 has no customer to load, so no request is made.
    fun onFetchCustomer() {
        mutableState.update {
            it.copy(
                isFetchingBuyBackAccessorySettings = false
            )
        }

        if (state.value.buyBack.customerId == -1) return

        // A failed lookup only notifies and leaves the current customer in State.
        screenModelScope.launchIO {
            when (val result = customerRepository.get(state.value.buyBack.customerId)) {
                is CustomerResult.Error -> eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.failed_load_customer.localized(),
                        type = NotificationType.ERROR
                    )
                )
                is CustomerResult.Success -> {
                    // The old customer is captured before the update so that the check below compares the previous
                    // id, not the one just stored.
                    val currentCustomer = state.value.customer
                    mutableState.update { it.copy(customer = result.customer) }
                    // The new customer object is always stored, but CustomerQuoteFeedJob runs only when the id
                    // changed.
                    if (currentCustomer.id == result.customer.id) return@launchIO
                    // The job starts in a separate coroutine, so this IO coroutine ends without
                    // waiting for it.
                    screenModelScope.launchDefault {
                        CustomerQuoteFeedJob(this@TestThisDeviceScreenModel, result).execute()
                    }
                }
            }
        }
    }

    // Clicking the menu that is already open closes it. Any other selection opens that one
    // instead.
    fun onClickMenu(selection: MenuSelection) {
        mutableState.update {
            it.copy(
                openedMenu = if (it.openedMenu == selection) null else selection
            )
        }
    }

    fun onContinue() {
        // Blocks a second submission. Once a submission starts, lockReviewOffer is set to true
        // below, and only onRunNewTest clears it for the next device.
        if (state.value.lockReviewOffer) return
        // From here on, state is this snapshot. Every check, and every value handed to
        // ContinueSubmitJob, comes from the moment the call began, even though State changes a few
        // steps later.
        val state = state.value

        // Each device type has its own minimum before it can be submitted. A failed guard returns
        // without touching State, so the user can try again. Other device types skip these checks.
        when (state.deviceType) {
            DeviceTypes.SMARTPHONE -> {
                if (state.externalDiagnosticTests == null) return
                if (state.test == null) return
                if (state.grade == null) return
            }

            DeviceTypes.TABLET -> {
                when (state.organization.tradeinGradingMode) {
                    TradeinGradingModes.CMR_MODE,
                    TradeinGradingModes.ECO_MODE -> {
                        // Tablets need a fixed number of manual answers: 7 in CMR and ECO, 5 in
                        // STANDARD. setDeviceDiagnostics keeps at most one entry per test type, so
                        // the size counts the distinct types answered.
                        if (state.tradeinTabletManualTests.size != 7) return
                    }

                    TradeinGradingModes.STANDARD -> if (state.tradeinTabletManualTests.size != 5) return
                }
                if (state.test == null) return
                if (state.grade == null) return
            }

            else -> {}
        }

        // MANUAL tests and a missing test give no IMEI.
        val imeiValue = when (val test = state.test) {
            is DeviceTest.IOS -> test.deviceBasicInfo.imei
            is DeviceTest.Android -> test.deviceBasicInfo.imei
            else -> null
        }

        // Smartphones are identified by IMEI, other devices by serial number
        val identifierValue = if (state.deviceType == DeviceTypes.SMARTPHONE) {
            // A smartphone without an IMEI cannot be submitted. For other devices the serial
            // number is the identifier, and a null serial number also stops here.
            if (imeiValue == null) return
            imeiValue
        } else {
            when (val test = state.test) {
                is DeviceTest.IOS -> test.deviceBasicInfo.serialNumber
                is DeviceTest.Android -> test.deviceBasicInfo.serialNumber
                else -> null
            }
        } ?: return

        // Cancels every job in testingJobs before the submission starts.
        stopJobs()

        // Raw logs are uploaded on GlobalScope, so leaving the screen does not cancel the upload.
        // The snapshot's deviceTestId is used, and without one nothing is sent.
        GlobalScope.launch { state.deviceTestId?.let { saveRawData(it) } }
        // Pushes the final lock values and external diagnostics to the saved test. It runs beside
        // the submission below, and neither waits for the other.
        screenModelScope.launchDefault { updateDeviceTest() }

        // Set only after every guard has passed, so from here a second call returns at the top.
        // canEarnCredit is raised at the same time.
        mutableState.update { it.copy(lockReviewOffer = true, canEarnCredit = true) }
        // The cosmetic report takes the eco levels in ECO mode and the standard levels otherwise,
        // in the order screen, frame, camera, back. It matches what getCosmeticTest builds for the
        // same State.
        val testCosmetics = IosDeviceCosmeticTestsInfo(
            when (state.organization.tradeinGradingMode) {
                TradeinGradingModes.CMR_MODE,
                TradeinGradingModes.STANDARD -> state.screenDamageLevel?.toIosCosmeticTestResult()
                TradeinGradingModes.ECO_MODE -> state.screenEcoDamageLevel?.toIosCosmeticTestResult()
            },
            when (state.organization.tradeinGradingMode) {
                TradeinGradingModes.CMR_MODE,
                TradeinGradingModes.STANDARD -> state.frameDamageLevel?.toIosCosmeticTestResult()
                TradeinGradingModes.ECO_MODE -> state.frameEcoDamageLevel?.toIosCosmeticTestResult()
            },
            when (state.organization.tradeinGradingMode) {
                TradeinGradingModes.CMR_MODE,
                TradeinGradingModes.STANDARD -> state.cameraDamageLevel?.toIosCosmeticTestResult()
                TradeinGradingModes.ECO_MODE -> state.cameraEcoDamageLevel?.toIosCosmeticTestResult()
            },
            when (state.organization.tradeinGradingMode) {
                TradeinGradingModes.CMR_MODE,
                TradeinGradingModes.STANDARD -> state.backScreenDamageLevel?.toIosCosmeticTestResult()
                TradeinGradingModes.ECO_MODE -> state.backScreenEcoDamageLevel?.toIosCosmeticTestResult()
            }
        )
        // The job receives the snapshot taken at the start of this method, together with the
        // identifiers and cosmetic report built here.
        screenModelScope.launchDefault {
            ContinueSubmitJob(
                this@TestThisDeviceScreenModel,
                state,
                imeiValue,
                identifierValue,
                testCosmetics
            ).execute()
        }
    }

    // The carrier text falls back to "-" while no carrier status has been derived.
    fun onReviewOffer() {
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(
                Events.OnReviewOffer(
                    state.value.carrierLockStatusFromApi ?: "-",
                    state.value.suggestedPrice
                )
            )
        }
    }

    // The dialog opens at once while the lock refresh runs in the background, so it first shows
    // the lock values held before the refresh.
    fun onShowDeviceLocksUpdater() {
        screenModelScope.launchDefault { onUpdateDeviceLocks() }
        mutableState.update { it.copy(modal = Dialog.AccountLocksUpdater) }
    }

    fun onHideDeviceLocksUpdater() {
        mutableState.update { it.copy(modal = null) }
    }

    fun onRunNewTest() {
        // Cancels the testing jobs of the previous device before its results are cleared.
        stopJobs()
        // Clears the per-device results and damage answers and goes back to step 1. IMEI data,
        // carrier answers, prices and the manual question answers are not cleared here.
        mutableState.update {
            it.copy(
                grade = null,
                screenDamageLevel = null,
                screenEcoDamageLevel = null,
                backScreenDamageLevel = null,
                backScreenEcoDamageLevel = null,
                frameDamageLevel = null,
                frameEcoDamageLevel = null,
                cameraDamageLevel = null,
                cameraEcoDamageLevel = null,
                test = null,
                externalDiagnosticTests = null,
                currentStep = 1,
                tradeinTabletManualTests = emptyList(),
                lockReviewOffer = false
            )
        }
        // The restart signal is emitted from a coroutine because emit suspends until every
        // collector has taken it. The read loops then start again through mapLatest.
        screenModelScope.launchDefault { runNewTestFlow.emit(Unit) }
    }

    // Each damage setter below replaces one field. Because the grading flow maps every State
    // change, a new level regrades and reprices at once. Standard and eco setters stay apart
    // because grading, submission and cancellation read one set or the other, depending on the
    // grading mode.
    fun setScreenDamageLevel(level: DamageLevel) {
        mutableState.update { it.copy(screenDamageLevel = level) }
    }

    fun setScreenEcoDamageLevel(level: EcoDamageLevel) {
        mutableState.update { it.copy(screenEcoDamageLevel = level) }
    }

    fun setBackScreenDamageLevel(level: DamageLevel) {
        mutableState.update { it.copy(backScreenDamageLevel = level) }
    }

    fun setBackScreenEcoDamageLevel(level: EcoDamageLevel) {
        mutableState.update { it.copy(backScreenEcoDamageLevel = level) }
    }

    fun setFrameDamageLevel(level: DamageLevel) {
        mutableState.update { it.copy(frameDamageLevel = level) }
    }

    fun setFrameEcoDamageLevel(level: EcoDamageLevel) {
        mutableState.update { it.copy(frameEcoDamageLevel = level) }
    }

    fun setCameraDamageLevel(level: DamageLevel) {
        mutableState.update { it.copy(cameraDamageLevel = level) }
    }

    fun setCameraEcoDamageLevel(level: EcoDamageLevel) {
        mutableState.update { it.copy(cameraEcoDamageLevel = level) }
    }

    // Sends the id of the customer in State, which is 0 while no customer has been loaded.
    fun onEditCustomer() {
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(
                Events.OnEditCustomer(state.value.customer.id)
            )
        }
    }

    fun onClickPopupSection(selection: PopupSections?) {
        mutableState.update {
            // Clicking the open section, or passing null, closes the popup. Any other section
            // opens it.
            if (it.openedPopupSection != selection && selection != null) it.copy(openedPopupSection = selection)
            else it.copy(openedPopupSection = null)
        }
    }

    // Reads every Android device reported as connected. The read restarts each time the connected
    // list changes or runNewTestFlow emits, because mapLatest cancels the previous body first.
    private fun readAndroidDevice() {
        screenModelScope.launchDefault {
            // The second value of the Pair is only the restart trigger and is ignored.
            AndroidDeviceTester.connectedDevices.combine(
                runNewTestFlow.onSubscription { StartSignalEmitter().execute(this) },
                ::Pair
            )
                .mapLatest { (connectedDevices, _) ->

                    connectedDevices.forEach { device ->
                        mutableState.update {
                            // testRuns is raised before the read, so the value passed below is the
                            // number of this run. The flags mark a read in progress.
                            it.copy(
                                isAndroidTestRunning = true,
                                isAndroidBuyBackCapability = false,
                                testRuns = it.testRuns + 1
                            )
                        }

                        // Devices in the list are handled one after another inside this body. Each
                        // goes through handleTestDeviceFlows, which returns only when its own
                        // child coroutines have ended.
                        handleTestDeviceFlows(
                            deviceId = device.deviceId,
                            testRuns = state.value.testRuns,
                            androidTestRunner = { deviceId ->
                                getAndroidTest(deviceId)
                            },
                            androidTestAsyncUpdate = { _, testResult ->
                                mutableState.update {
                                    // Stores the finished test and clears the running flag once
                                    // the read has returned.
                                    it.copy(
                                        test = testResult,
                                        isAndroidTestRunning = false,
                                        isAndroidBuyBackCapability = true
                                    )
                                }
                            }
                        )
                    }

                }.collect()
        }
    }

    // Reads connected iOS devices through runIosDeviceTest, restarting on the same triggers as
    // readAndroidDevice.
    private fun readIosDevice() {
        screenModelScope.launchDefault {
            // runIosDeviceTest reads nothing while the screen is closed, so the read starts once it is open.
            state.first { it.isOpen }
            IosDeviceTester.connectedDevices.combine(
                runNewTestFlow.onSubscription { StartSignalEmitter().execute(this) },
                ::Pair
            )
                .mapLatest { (connectedDevices, _) ->
                    if (connectedDevices.isNotEmpty()) mutableState.update {
                        // The counters and flags change only when a device is connected; with an
                        // empty list, runIosDeviceTest still runs. Clearing deviceConnectionLost
                        // stops the delayed check in onDeviceUnpluggedTryAgain from opening its
                        // dialog.
                        it.copy(
                            testRuns = it.testRuns + 1,
                            deviceConnectionLost = false,
                            isAndroidTestRunning = false,
                            isAndroidBuyBackCapability = false
                        )
                    }
                    // coroutineScope makes everything runIosDeviceTest launches a child of this
                    // body, so mapLatest cancels all of it on the next trigger.
                    coroutineScope { runIosDeviceTest(this, connectedDevices) }
                }.collect()
        }
    }

    /**
     * Reads one connected Android device and keeps its test, then runs the IMEI check (a phone always, a
     * tablet when it has an IMEI) and watches its external diagnostics until the flow is cancelled. An iOS
     * device is read by runIosDeviceTest (RunIosDeviceTest.kt).
     */
    private suspend fun handleTestDeviceFlows(
        deviceId: String,
        testRuns: Int,
        androidTestRunner: suspend (String) -> DeviceTest.Android,
        androidTestAsyncUpdate: (String, DeviceTest.Android) -> Unit = { _, _ -> },
    ): Unit = coroutineScope {
        // A read still running after 10 seconds is notified as long.
        val longTestJob = launch { notifyLongTest() }
        // Suspends until the whole Android read has finished, while longTestJob runs beside it.
        val test = androidTestRunner(deviceId)
        // Cancelled as soon as the read returns, so a read that finishes within the limit raises
        // no notice.
        longTestJob.cancel()
        // The test reaches State before any server call, so the screen shows it even if saving
        // fails below.
        androidTestAsyncUpdate(deviceId, test)
        updateBuyBackTest(test)
        // saveTest receives a copy that carries the store id and device type. The test in State
        // keeps the values it was read with.
        saveTest(test.copy(storeId = state.value.store.id, deviceType = state.value.deviceType))
        // Starts or restarts the 20-minute test countdown after each finished read.
        startTimer()
        val imei = test.deviceBasicInfo.imei
        // A smartphone is checked even without an IMEI, and getGSMData then only notifies that the
        // IMEI cannot be checked. A tablet without one skips the check. getGSMData also does
        // nothing once an IMEI is verified.
        if (imei != null || state.value.deviceType == DeviceTypes.SMARTPHONE) getGSMData(imei)
        // The logcat watcher sets the diagnostics up before the key watcher marks them.
        launch(start = CoroutineStart.UNDISPATCHED) { runAndroidExternalDiagnostics(test) }
        // The logcat watcher was launched UNDISPATCHED, so it has already run to its first
        // suspension before this launch. The scope, and with it this method, returns only after
        // both watchers end.
        launch { loadAndroidEvents(test) }
    }

    /** The iOS read's upload of its results: the test saved under deviceTestId, with its issues and locks. */
    @Suppress("UNUSED_PARAMETER")
    internal suspend fun uploadTestResults(deviceTest: DeviceTest.IOS) = updateDeviceTest()

    /** The iOS read's watch of the device: its pairing is checked while the screen is open. */
    internal suspend fun pollDeviceStatus(deviceTest: DeviceTest.IOS) = getPairingStatus(deviceTest.deviceBasicInfo.udid.orEmpty())

    /** The iOS read's watch of the checks the user makes on the device (its external diagnostics). */
    internal suspend fun monitorTestJobs(deviceTest: DeviceTest.IOS) = getIosExternalDiagnosticTest(
        deviceTest,
        deviceTest.deviceInternalDiagnosticsInfo.toIOSDataRepository(),
        deviceTest.deviceCapabilitiesInfo.toIOSDataRepository()
    )

    /** A read device that reports no model name gets the one the server knows for its model number. */
    internal suspend fun lookUpModelName() {
        // Only an iOS test with a model number is looked up. Anything else leaves State as it is.
        val modelNumber = (state.value.test as? DeviceTest.IOS)?.deviceBasicInfo?.modelNumber ?: return
        // When the server knows no name, the test stays unchanged.
        val modelName = deviceDataRepository.findModelName(modelNumber) ?: return
        mutableState.update {
            // The test is read again inside update, so a test replaced while the lookup ran is not
            // overwritten with the older one. If it is no longer iOS, the state is returned
            // unchanged.
            val test = it.test as? DeviceTest.IOS ?: return@update it
            it.copy(test = test.copy(deviceBasicInfo = test.deviceBasicInfo.copy(modelName = modelName)))
        }
    }

    /** Saves a read test (iOS or Android) on the server as the trade-in's test and links it to the trade-in. */
    private suspend fun saveTest(deviceTest: DeviceTest) {
        // Taken once, before the server calls, so the test link and lastTest carry the same time.
        val testDateTime = Clock.System.now()
        // Fetched again for its numeric id. A buyback that cannot be loaded passes 0.
        val buyBackModel = tradeInsRepository.getBuyBack(state.value.buybackUuid)
        val testId = tradeInsRepository.createTradeInTest(
            storeId = state.value.store.id,
            buyBackId = buyBackModel?.id ?: 0,
            deviceTest = deviceTest,
        )

        // One error covers both failures. When no test was created, the link call is skipped by
        // the short circuit.
        if (testId == null || tradeInsRepository.updateBuyBackTest(state.value.buybackUuid, testId, testDateTime) == null) {
            eventsMutableFlow.emit(
                Events.Notification(
                    title = MR.strings.unexpected_error.localized(),
                    message = MR.strings.failed_upload_test.localized(),
                    type = NotificationType.ERROR,
                ),
            )
        }
        // deviceTestId is kept whenever the test was created, even if linking failed. saveRawData
        // and updateDeviceTest read it.
        if (testId != null) mutableState.update { it.copy(deviceTestId = testId, lastTest = testDateTime) }
        // Set whatever the outcome, marking that a device read has happened.
        mutableState.update { it.copy(wasReadingDevice = true) }
    }

    // Reads an Android device through androidDataRepository, records its internal pass flag and a
    // battery score in State, and returns the test built for the server.
    private suspend fun getAndroidTest(
        uuid: String
    ): DeviceTest.Android {

        val basicAndroidTest = androidDataRepository.runTest(uuid)

        // A damaged Wi-Fi IC does not fail the internal tests
        val internalDiagnosticTestsInfo = if (
            basicAndroidTest.internalDiagnosticTestsInfo.wifiIC == InternalDiagnosticTestResult.DAMAGED
        ) basicAndroidTest.internalDiagnosticTestsInfo
            .copy(wifiIC = InternalDiagnosticTestResult.COMING_SOON)
        else basicAndroidTest.internalDiagnosticTestsInfo

        val capabilitiesInfo = basicAndroidTest.capabilitiesInfo

        // The pass flag comes from the copy with the Wi-Fi result replaced. The test returned
        // below is built from the unmodified internal results, so the server receives the Wi-Fi
        // value as the device reported it.
        val internalTestPassResult =
            internalDiagnosticTestsInfo.toPresentation(capabilitiesInfo).testsPassed()

        // The battery scores feed the grade thresholds. Good gives 100, which passes the 90..100
        // that STANDARD Android grade A needs. Cold gives 70, which reaches at most grade C
        // (60..100). Any other health gives 50, which fails C and ends as D. On ECO phones, both
        // 70 and 50 take the five-percent battery cut.
        mutableState.update {
            it.copy(
                internalDiagnosticsPassed = internalTestPassResult,
                batteryHealth = when (basicAndroidTest.batteryStatusInfo.health) {
                    AndroidBatteryHealth.BatteryHealthGood -> 100
                    AndroidBatteryHealth.BatteryHealthCold -> 70
                    else -> 50
                }
            )
        }

        // Built with BUYBACK as its feature type, from the raw results of the read.
        return DeviceTest.Android(
            uuid = uuid,
            featureType = CheckinFeatureTypes.BUYBACK,
            deviceBasicInfo = basicAndroidTest.basicInfo.toGraphModel(),
            deviceStatusInfo = basicAndroidTest.deviceStatusInfo.toGraphModel(),
            deviceBatteryStatusInfo = basicAndroidTest.batteryStatusInfo.toGraphModel(),
            deviceAccountLocksInfo = basicAndroidTest.accountLocksInfo.toGraphModel(),
            deviceInternalDiagnosticsInfo = basicAndroidTest.internalDiagnosticTestsInfo.toGraphModel(),
            deviceCapabilitiesInfo = capabilitiesInfo.toGraphModel()
        )
    }

    // Reads an iOS device, writes its pass flags, battery health and parts key count into State,
    // and returns the test built for the server. testsRunAsync is passed straight to runTest.
    internal suspend fun getIosTest(
        udid: String,
        testsRunAsync: Boolean = false
    ): DeviceTest.IOS {
        val testInfo = deviceDataRepository.runTest(udid, testsRunAsync)
        // Each result set is first mapped through toPresentation, so checks for hardware the
        // capabilities do not confirm become NOT_APPLY before the pass test.
        val internalTestsPassed = testsPassed(testInfo.internalDiagnosticTestsInfo.toPresentation(
            testInfo.capabilitiesInfo
        ))
        // A part without a result counts as passed here.
        val partsVerificationPassed = testsPassed(testInfo.partsVerificationInfo.toPresentation(
            testInfo.capabilitiesInfo
        ))
        // The screen counts as passed unless it was reported damaged or replaced
        val partsVerificationPassedScreen = testInfo.partsVerificationInfo.toPresentation(
            testInfo.capabilitiesInfo
        ).screen.let {
            it != IosPartVerificationResult.DAMAGED && it != IosPartVerificationResult.REPLACED
        }
        val partsVerificationAvailableKeys = deviceDataRepository.partsVerificationAvailableKeys(
            testInfo.partsVerificationInfo,
            testInfo.capabilitiesInfo
        )
        // Written separately from the flags below. Both updates land before the test is returned.
        mutableState.update {
            it.copy(
                partsVerificationAvailableKeys = partsVerificationAvailableKeys
            )
        }
        // passcodeRequiresDeviceLocked is true only when the device reports true; null counts as
        // false.
        mutableState.update {
            it.copy(
                batteryHealth = testInfo.batteryStatusInfo.batteryHealth,
                partsVerificationPassed = partsVerificationPassed,
                partsVerificationPassedScreen = partsVerificationPassedScreen,
                internalDiagnosticsPassed = internalTestsPassed,
                passcodeRequiresDeviceLocked = testInfo.accountLocksInfo.passcodeRequireDeviceLocked == true
            )
        }
        // Parts are saved in their presentation form. Internal results are saved raw, with only
        // the totals taken from the presentation.
        return DeviceTest.IOS(
            uuid = udid,
            featureType = CheckinFeatureTypes.BUYBACK,
            deviceBasicInfo = testInfo.basicInfo.toGraphModel(),
            deviceStatusInfo = testInfo.deviceStatusInfo.toGraphModel(),
            deviceBatteryStatusInfo = testInfo.batteryStatusInfo.toGraphModel(),
            deviceAccountLocksInfo = testInfo.accountLocksInfo.toGraphModel(),
            devicePartsVerificationInfo = testInfo.partsVerificationInfo.toPresentation(testInfo.capabilitiesInfo).toGraphModel(),
            deviceInternalDiagnosticsInfo = testInfo.internalDiagnosticTestsInfo.toGraphModel()
                .copy(
                    totalTest = testInfo.internalDiagnosticTestsInfo.toPresentation(testInfo.capabilitiesInfo).totalTest,
                    totalPassed =  testInfo.internalDiagnosticTestsInfo.toPresentation(testInfo.capabilitiesInfo).totalPassed
                ),
            deviceCapabilitiesInfo = testInfo.capabilitiesInfo.toGraphModel(),
        )
    }

    // Returns the test in State, which is null before a read and after onRunNewTest.
    fun getTest(): DeviceTest? {
        return state.value.test
    }

    // Uploads every file in the log folder of the current test type under testId, each encoded as
    // Base64, and deletes each file afterwards.
    suspend fun saveRawData(testId: Int) {
        val test = state.value.test
        // The log folder follows the test type; with no test, or any other type, there is no
        // log folder and nothing is uploaded.
        val folderPath = when (test) {
            is DeviceTest.IOS -> "logs"
            is DeviceTest.Android -> "android-logs"
            else -> return
        }
        // The folder lives in the user data directory that AppDirs gives for this application.
        val dirs = AppDirs("AdCentral").getUserDataDir()
        val folder = File(dirs, folderPath)
        // listFiles returns null when the folder does not exist. That becomes an empty list and
        // ends the method below.
        val files = folder.listFiles()?.map { file ->
            val size = FileDownloader.getFileSize(file.absolutePath)
            LocalDeviceCheckInFile(
                file.absolutePath,
                status = if (size < 3.0) FileStatus.UPLOADED else FileStatus.ERROR,
                fileName = file.name
            )
        }.orEmpty()
        if (files.isEmpty()) return
        for (file in files) {
            try {
                val content = FileDownloader.getFileContent(file.filePath)
                // Null or empty content is not sent, but the file is still deleted in the finally
                // block.
                if (content != null && content.isNotEmpty()) {

                    val request = CheckInDeviceLogsRequest(
                        store = state.value.store.id,
                        orderId = testId,
                        fileName = file.fileName,
                        data = Base64.getEncoder().encodeToString(content)
                    )
                    checkInRepository.uploadCheckInDeviceRawFile(request)
                }
            } catch (e: Exception) {
                // Apart from what throwIfCancellation rethrows, a failure moves on to the next
                // file after the finally block.
                e.throwIfCancellation()
            } finally {
                // The local log file is removed whether or not the upload succeeded
                File(file.filePath).delete()
            }
        }
    }

    // Seeds the iOS external diagnostics, attaches a faceId warning when the infrared parts
    // failed, publishes the totals, and then collects device events until the coroutine is
    // cancelled or the event flow ends.
    private suspend fun getIosExternalDiagnosticTest(
        deviceTest: DeviceTest.IOS,
        internalDiagnosticTestsInfo: DeviceInternalDiagnosticsInfo.IOS,
        capabilitiesInfo: DeviceCapabilitiesInfo.IOS,
        initialDiagnosticTestsInfo: DeviceExternalDiagnosticsInfo.IOS? = null

        ) {

        // Starts from the given results when there are any, otherwise from empty iOS results.
        var externalDiagnosticTestsInfo = initialDiagnosticTestsInfo ?: DeviceExternalDiagnosticsInfo.IOS()
        var tooltipInfo: String? = null

        // The case with both parts damaged must come first; otherwise a single-part branch would
        // match first and show the narrower text. A part counts only when the capabilities report
        // it as present, and a null capability counts as absent.
        when {
            (internalDiagnosticTestsInfo.frontIRCameraIC == InternalDiagnosticTestResult.DAMAGED)
                && capabilitiesInfo.hasFrontIRCamera == true
                    && (internalDiagnosticTestsInfo.frontIRProjectorIC == InternalDiagnosticTestResult.DAMAGED)
                        && capabilitiesInfo.hasFrontIRProjector == true -> {

                externalDiagnosticTestsInfo = externalDiagnosticTestsInfo.copy(wireless = ExternalDiagnosticTestResult.WARNING)

                tooltipInfo = """
                    |IR Camera and Front IR Projector are failing.
                    |Face ID might be presenting issues because
                    |of this.""".trimMargin()
            }

            (internalDiagnosticTestsInfo.frontIRCameraIC == InternalDiagnosticTestResult.DAMAGED)
                && capabilitiesInfo.hasFrontIRCamera == true -> {

                externalDiagnosticTestsInfo = externalDiagnosticTestsInfo.copy(wireless = ExternalDiagnosticTestResult.WARNING)

                tooltipInfo = """
                    |IR Camera test failed. The Face ID
                    |functionality might be presenting issues
                    |because of this.""".trimMargin()
            }

            (internalDiagnosticTestsInfo.frontIRProjectorIC == InternalDiagnosticTestResult.DAMAGED)
                && capabilitiesInfo.hasFrontIRProjector == true -> {

                externalDiagnosticTestsInfo = externalDiagnosticTestsInfo.copy(wireless = ExternalDiagnosticTestResult.WARNING)

                tooltipInfo = """
                    |Front IR Projector is failing. Face ID might
                    |be presenting issues because of this.
                    |""".trimMargin()

            }
        }

        // The totals come from the presentation of the seeded results. That presentation leaves
        // NOT_APPLY and COMING_SOON checks out of totalTests.
        val info = externalDiagnosticTestsInfo.setCapabilities(capabilitiesInfo)
        mutableState.update {
            it.copy(
                externalDiagnosticTests = info.copy(
                    totalTests = externalDiagnosticTestsInfo.toPresentation(capabilitiesInfo).totalTests,
                    totalSuccessTests = externalDiagnosticTestsInfo.toPresentation(capabilitiesInfo).totalSuccessTests
                ),
                faceIdTooltip = tooltipInfo,
            )
        }
        // The three-argument variant with true is used only on Windows, and only when the
        // repository answers true; null counts as false. A device without a udid throws
        // IllegalStateException from error, which ends this coroutine.
        val eventsWatcher = if (Environment.os == OS.WINDOWS && deviceDataRepository.deviceHasNoisyLog(deviceTest.deviceBasicInfo.toIOSDataRepository()) == true) {
            deviceDataRepository.watchEvents(
                deviceTest.deviceBasicInfo.udid ?: error("empty udid"),
                capabilitiesInfo,
                true,
                externalDiagnosticTestsInfo
            )

        } else {
            deviceDataRepository.watchEvents(
                deviceTest.deviceBasicInfo.udid ?: error("empty udid"),
                capabilitiesInfo,
                initialDiagnosticsInfo = externalDiagnosticTestsInfo
            )
        }

        // Each emitted batch goes through ExternalDiagnosticCollector, which merges it into State.
        eventsWatcher.collect(
            ExternalDiagnosticCollector(
                capabilitiesInfo,
                this@TestThisDeviceScreenModel
            )
        )
    }

    /**
     * Marks each iOS check that an event reports as PASS, then recounts the totals and the pass
     * flag. As on Android, a later non-PASS event never clears a check that has passed.
     */
    private inner class ExternalDiagnosticCollector(
        private val capabilitiesInfo: DeviceCapabilitiesInfo.IOS,
        private val model: TestThisDeviceScreenModel,
    ) : FlowCollector<DeviceExternalDiagnosticsInfo.IOS> {
        override suspend fun emit(value: DeviceExternalDiagnosticsInfo.IOS) {
            // Makes PASS sticky: only a PASS in the new event replaces the stored result.
            fun ExternalDiagnosticTestResult.passOr(old: ExternalDiagnosticTestResult) =
                if (this == ExternalDiagnosticTestResult.PASS) this else old
            // Starts from empty iOS results when State holds none, or holds Android ones.
            val old = model.state.value.externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.IOS
                ?: DeviceExternalDiagnosticsInfo.IOS()
            // Example: a stored volumeUp of PASS with an event reporting FAIL stays PASS. A stored
            // FAIL with an event reporting PASS becomes PASS.
            val info = old.copy(
                touchscreen = value.touchscreen.passOr(old.touchscreen),
                ringerOn = value.ringerOn.passOr(old.ringerOn),
                ringerOff = value.ringerOff.passOr(old.ringerOff),
                actionButton = value.actionButton.passOr(old.actionButton),
                captureButton = value.captureButton.passOr(old.captureButton),
                homeButton = value.homeButton.passOr(old.homeButton),
                audioJack = value.audioJack.passOr(old.audioJack),
                touchId = value.touchId.passOr(old.touchId),
                faceId = value.faceId.passOr(old.faceId),
                proximity = value.proximity.passOr(old.proximity),
                volumeUp = value.volumeUp.passOr(old.volumeUp),
                volumeDown = value.volumeDown.passOr(old.volumeDown),
                powerButton = value.powerButton.passOr(old.powerButton),
                gps = value.gps.passOr(old.gps),
            ).setCapabilities(capabilitiesInfo)
            val presentation = info.toPresentation(capabilitiesInfo)
            // The pass flag uses testsPassed, which needs every enabled check, while the totals
            // come from the presentation.
            mutableState.update {
                it.copy(
                    externalDiagnosticTests = info.copy(
                        totalTests = presentation.totalTests,
                        totalSuccessTests = presentation.totalSuccessTests
                    ),
                    externalDiagnosticsPassed = testsPassed(info)
                )
            }
        }
    }

    // Keeps checking the pairing while the screen is open and re-pairs the device when it is not paired.
    private suspend fun getPairingStatus(udid: String) {
        // A blank udid cannot be paired, so there is nothing to watch.
        if (udid.isBlank()) return

        // Loops about once a second while the screen is open; closing the screen ends the loop.
        while (state.value.isOpen) {
            val result = IosDeviceTester.validatePairDevice(udid)
            // A non-zero result counts as unpaired. While passcodeConfiguredChanged is false, it
            // flags unableToPair, unpairs and pairs again, then pairs once more after a second.
            if (result != 0 && !state.value.passcodeConfiguredChanged) {
                mutableState.update {
                    it.copy(
                        unableToPair = true
                    )
                }
                IosDeviceTester.unpairDevice(udid)
                IosDeviceTester.pairDevice(udid)
                delay(1000)
                IosDeviceTester.pairDevice(udid)
            } else if (state.value.passcodeConfiguredChanged) {
                // Once passcodeConfiguredChanged is set, the failure branch is no longer taken.
                // The flag is cleared, and each round waits two seconds in total.
                mutableState.update {
                    it.copy(
                        unableToPair = false
                    )
                }
                delay(1000)
            }
            delay(1000)
        }
    }

    // Watches the device's logcat events and marks each Android check that reports PASS in the state.
    suspend fun getAndroidExternalDiagnosticTest(deviceTest: DeviceTest.Android, capabilitiesInfo: com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo.Android, initialDiagnosticsInfo: DeviceExternalDiagnosticsInfo.Android? = null) {
        // Seeds State with Android results limited by the capabilities, then applies each logcat
        // batch. Only PASS is ever written, so a check never goes back from PASS.
        val externalDiagnosticTestsInfo = initialDiagnosticsInfo ?: DeviceExternalDiagnosticsInfo.Android()
        val externalDiagnosticTest = externalDiagnosticTestsInfo.setCapabilities(capabilitiesInfo)

        mutableState.update {
            it.copy(externalDiagnosticTests = externalDiagnosticTest)
        }

        androidDataRepository.watchLogcatEvents(deviceTest.uuid).collect { results ->
            fun State.androidExternalDiagnosticTests(): DeviceExternalDiagnosticsInfo.Android? =
                externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.Android

            // Each check is copied onto the results in State at that moment, so the updates within
            // one batch build on each other.
            if (results.powerButton == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        powerButton = ExternalDiagnosticTestResult.PASS
                    )
                )
            }
            if (results.fingerprint == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        fingerprint = ExternalDiagnosticTestResult.PASS
                    )
                )
            }
            if (results.proximity == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        proximity = ExternalDiagnosticTestResult.PASS
                    )
                )
            }
            // The audio jack and GPS are recorded only while their switches in State are on.
            if (state.value.useAudioJackForAndroid && results.audioJack == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        audioJack = ExternalDiagnosticTestResult.PASS
                    )
                )
            }
            if (results.volumeUp == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        volumeUp = ExternalDiagnosticTestResult.PASS
                    )
                )
            }
            if (results.volumeDown == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        volumeDown = ExternalDiagnosticTestResult.PASS
                    )
                )
            }
            if (state.value.useGpsForAndroid && results.gps == ExternalDiagnosticTestResult.PASS) mutableState.update {
                it.copy(
                    externalDiagnosticTests = state.value.androidExternalDiagnosticTests()?.copy(
                        gps = ExternalDiagnosticTestResult.PASS
                    )
                )
            }

            // After the batch, the pass flag is recomputed from the updated results with the
            // capabilities applied. It becomes null when State holds no Android results.
            val externalDiagnosticTest = state.value.androidExternalDiagnosticTests()
                ?.setCapabilities(capabilitiesInfo)
            val testsPassed = externalDiagnosticTest?.let { it.testsPassed() }
            mutableState.update {
                it.copy(externalDiagnosticsPassed = testsPassed)
            }
        }
    }

    // Applies input events the same way the logcat watcher does: every PASS is copied onto the
    // Android results in State, and the pass flag is recomputed. Here the audio jack is recorded
    // whatever useAudioJackForAndroid says, but testsPassed counts it only when that switch is on.
    internal suspend fun getEvents(
        capabilitiesInfo: DeviceCapabilitiesInfo.Android,
        deviceTest: DeviceTest.Android,
    ) {
        androidDataRepository.watchInputEvents(deviceTest.uuid).collect { events ->
            // Android external diagnostics of the given state, or null when they are not Android ones
            fun State.androidExternalDiagnosticTests(): DeviceExternalDiagnosticsInfo.Android? =
                externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.Android

            if (events.touchscreen == ExternalDiagnosticTestResult.PASS) {
                mutableState.update { state ->
                    state.copy(
                        externalDiagnosticTests = this@TestThisDeviceScreenModel.state.value.androidExternalDiagnosticTests()?.copy(
                            touchscreen = ExternalDiagnosticTestResult.PASS,
                        ),
                    )
                }
            }
            if (events.powerButton == ExternalDiagnosticTestResult.PASS) {
                mutableState.update { state ->
                    state.copy(
                        externalDiagnosticTests = this@TestThisDeviceScreenModel.state.value.androidExternalDiagnosticTests()?.copy(
                            powerButton = ExternalDiagnosticTestResult.PASS,
                        ),
                    )
                }
            }
            if (events.audioJack == ExternalDiagnosticTestResult.PASS) {
                mutableState.update { state ->
                    state.copy(
                        externalDiagnosticTests = this@TestThisDeviceScreenModel.state.value.androidExternalDiagnosticTests()?.copy(
                            audioJack = ExternalDiagnosticTestResult.PASS,
                        ),
                    )
                }
            }
            if (events.volumeUp == ExternalDiagnosticTestResult.PASS) {
                mutableState.update { state ->
                    state.copy(
                        externalDiagnosticTests = this@TestThisDeviceScreenModel.state.value.androidExternalDiagnosticTests()?.copy(
                            volumeUp = ExternalDiagnosticTestResult.PASS,
                        ),
                    )
                }
            }
            if (events.volumeDown == ExternalDiagnosticTestResult.PASS) {
                mutableState.update { state ->
                    state.copy(
                        externalDiagnosticTests = this@TestThisDeviceScreenModel.state.value.androidExternalDiagnosticTests()?.copy(
                            volumeDown = ExternalDiagnosticTestResult.PASS,
                        ),
                    )
                }
            }
            // The lateral button is recorded for display; the Android testsPassed does not list
            // it.
            if (events.lateralButton == ExternalDiagnosticTestResult.PASS) {
                mutableState.update { state ->
                    state.copy(
                        externalDiagnosticTests = this@TestThisDeviceScreenModel.state.value.androidExternalDiagnosticTests()?.copy(
                            lateralButton = ExternalDiagnosticTestResult.PASS,
                        ),
                    )
                }
            }

            // Recomputed once per batch, after all the updates above.
            val passedExternalTests = state.value.androidExternalDiagnosticTests()?.setCapabilities(capabilitiesInfo)?.testsPassed()

            mutableState.update { state ->
                state.copy(externalDiagnosticsPassed = passedExternalTests)
            }
        }
    }

    // Loads the stored Wi-Fi credentials into State only when both the ssid and the password are
    // non-blank. Otherwise State keeps what it had, including a true wifiSettingsExist.
    private fun refreshWifiSettings() {
        val settings = utilRepository.getWifiSettings()
        if (!settings.ssid.isNullOrBlank() && !settings.password.isNullOrBlank()) {
            mutableState.update { state ->
                state.copy(
                    wifiSsid = settings.ssid ?: "",
                    wifiPassword = settings.password ?: "",
                    wifiSettingsExist = true,
                )
            }
        }
    }

    // This helper and the show and hide helpers below each flip one alert flag in State.
    private fun showInputWifiAlert() {
        mutableState.update { state ->
            state.copy(showInputWifiAlert = true)
        }
    }

    private fun hideInputWifiAlert() {
        mutableState.update { state ->
            state.copy(showInputWifiAlert = false)
        }
    }

    private fun showActivationAlert() {
        mutableState.update { state ->
            state.copy(showDeviceActivationAlert = true)
        }
    }

    private fun hideActivationAlert() {
        mutableState.update { state ->
            state.copy(showDeviceActivationAlert = false)
        }
    }

    private fun showInputCredentialsAlert() {
        mutableState.update { state ->
            state.copy(showInputCredentialsAlert = true)
        }
    }

    private fun hideInputCredentialsAlert() {
        // After a wrong-credentials attempt, closing this alert also closes the activation alert
        // and clears the error flag.
        if (state.value.wrongEmailOrPassword) {
            hideActivationAlert()
            mutableState.update {
                it.copy(wrongEmailOrPassword = false)
            }
        }
        mutableState.update { it.copy(showInputCredentialsAlert = false) }
    }

    private fun showManualActivationAlert() {
        mutableState.update {
            it.copy(showManualActivationAlert = true)
        }
    }

    private fun hideManualActivationAlert() {
        mutableState.update {
            it.copy(showManualActivationAlert = false)
        }
    }

    fun showDeviceRejectedAlert() {
        mutableState.update {
            it.copy(showDeviceRejectedAlert = true)
        }
    }

    private fun hideDeviceRejectedAlert() {
        mutableState.update {
            it.copy(showDeviceRejectedAlert = false)
        }
    }

    fun showDeviceActivationResultAlert() {
        mutableState.update {
            it.copy(showDeviceActivationResultAlert = true)
        }
    }

    private fun hideDeviceActivationResultAlert() {
        mutableState.update {
            it.copy(showDeviceActivationResultAlert = false)
        }
    }

    // Persists the credentials through utilRepository. setWifi reads them back into State
    // afterwards.
    private fun saveWifiSettings(ssid: String, password: String) {
        val wifiSettings = WifiSettings(
            ssid = ssid,
            password = password
        )
        utilRepository.setWifiSettings(wifiSettings)
    }

    // With save, the credentials are stored and reloaded, so blank values never reach State.
    // Without save, they are used for this session only, and only when both are non-blank.
    private fun setWifi(ssid: String, password: String, save: Boolean) {
        if (save) {
            saveWifiSettings(ssid, password)
            refreshWifiSettings()
        } else if (ssid.isNotBlank() && password.isNotBlank()) {
            mutableState.update {
                it.copy(
                    wifiSsid = ssid,
                    wifiPassword = password
                )
            }
        }
    }

    private fun setLinkedId(id: String) {
        mutableState.update { it.copy(linkedId = id) }
    }

    // When activation was waiting for Wi-Fi, it resumes with ignoreWifiSettings true, so
    // activateDevice does not ask again even if nothing was stored. Otherwise ignoreWifi is set.
    // activateAfterWifi is not cleared here.
    suspend fun onSetWifi(deviceBasicInfo: DeviceBasicInfo.IOS, ssid: String, password: String, save: Boolean) {
        setWifi(ssid, password, save)
        hideInputWifiAlert()

        if (state.value.activateAfterWifi) {
            deviceBasicInfo.udid?.let {
                activateDevice(it, deviceBasicInfo, state.value.skipSetupFirst, true)
            }
        } else {
            mutableState.update {
                it.copy(ignoreWifi = true)
            }
        }
    }

    // Works like onSetWifi without keeping any credentials. skipSetup then passes whatever ssid
    // and password State holds, which may be empty.
    suspend fun onContinueWithoutWifi(deviceBasicInfo: DeviceBasicInfo.IOS) {
        hideInputWifiAlert()

        if (state.value.activateAfterWifi) {
            deviceBasicInfo.udid?.let {
                activateDevice(it, deviceBasicInfo, state.value.skipSetupFirst, true)
            }
        } else {
            mutableState.update {
                it.copy(ignoreWifi = true)
            }
        }
    }

    fun onHideInputCredentialsAlert() {
        hideInputCredentialsAlert()
    }

    // The MDM check first refreshes the account locks from the device. A device under MDM goes
    // straight to the result alert instead of being activated.
    suspend fun onActivate(deviceBasicInfo: DeviceBasicInfo.IOS) {
        val isDeviceRejected = hasMdm()
        if (isDeviceRejected) {
            showDeviceActivationResultAlert()
        } else {
            deviceBasicInfo.udid?.let {
                activateDevice(it, deviceBasicInfo, state.value.skipSetupFirst)
            }
        }
    }

    // Only iOS tests are checked. The MDM flag is read from the test that the lock refresh wrote,
    // falling back to the earlier test if State no longer holds an iOS one. A null MDM value
    // counts as false.
    internal suspend fun hasMdm(isCheckForContinue: Boolean = false): Boolean {
        // The test is read again after the locks are refreshed
        val isMdm = when (val test = state.value.test) {
            is DeviceTest.IOS -> {
                updateIosAccountLocks(isCheckForContinue = isCheckForContinue)
                (state.value.test as? DeviceTest.IOS ?: test).deviceAccountLocksInfo.MDM
            }

            else -> false
        }
        return isMdm == true
    }

    // Refreshes the locks from the device and reports whether any account lock remains, reading
    // the status from the refreshed test. Tests of other kinds report none.
    private suspend fun hasAccountLocks(isCheckForContinue: Boolean = false): Boolean {
        when (val test = state.value.test) {
            is DeviceTest.IOS -> {
                updateIosAccountLocks(isCheckForContinue = isCheckForContinue)
                return (state.value.test as? DeviceTest.IOS ?: test).deviceAccountLocksInfo.toIOSDataRepository().status == true
            }
            is DeviceTest.Android -> {
                updateAndroidAccountLocks()
                // The state is read again after the update.
                val androidTest = state.value.test as DeviceTest.Android
                return androidTest.deviceAccountLocksInfo.toAndroidDataRepository().status == true
            }
            else -> return false
        }
    }

    fun onStopActivationTimer() {
        activationTimer.cancel()
    }

    // Does nothing when the device has no udid.
    suspend fun onActivateWithCredentials(
        deviceBasicInfo: DeviceBasicInfo.IOS,
        email: String,
        password: String,
    ) {
        deviceBasicInfo.udid?.also { udid ->
            activateDeviceWithCredentials(udid, deviceBasicInfo, email, password, state.value.skipSetupFirst)
        }
    }

    fun onHideInputWifiAlert() {
        hideInputWifiAlert()
    }

    fun onHideManualActivationAlert() {
        hideManualActivationAlert()
    }

    // A device under MDM gets the activation result alert; any other device gets the rejected
    // alert.
    suspend fun onShowDeviceRejectedAlert() {
        if (hasMdm()) {
            showDeviceActivationResultAlert()
        } else {
            showDeviceRejectedAlert()
        }
    }

    // Stopping the activation timer here also keeps its expiry from launching runActivationTimer.
    fun onHideDeviceRejectedAlert() {
        activationTimer.cancel()
        hideDeviceRejectedAlert()
    }

    fun onHideDeviceActivationResultAlert() {
        hideDeviceActivationResultAlert()
    }

    // Both checks refresh the locks from the device, so the device is queried twice. MDM outranks
    // the other account locks, and only a device with neither continues. Passing true keeps the
    // fail card hidden once the locks pass.
    suspend fun onCheckAccountLocksForContinue() {
        val hasMDM = hasMdm(true)
        val hasAccountLocks = hasAccountLocks(true)

        if (hasMDM) {
            showDeviceActivationResultAlert()
        } else if (hasAccountLocks) {
            onShowDeviceLocksUpdater()
        } else {
            onContinue()
        }
    }

    // Polls the device every second until its setup is finished and it is activated.
    internal suspend fun startSetupUpdater(udid: String) {
        // Polls the setup and activation status about once a second. When both are done, it
        // removes the profile, refreshes the status and locks, shows the result alert and stops
        // the activation timer. The loop ends on the next round, when it sees setupIsCompleted.
        while (true) {
            if (state.value.setupIsCompleted) {
                break
            }
            val setupInfo: IosDeviceSetupStatusInfo =
                deviceDataRepository.updateDeviceSetupStatusInfo(udid)
            val deviceStatus = deviceDataRepository.updateDeviceStatusInfo(udid) as DeviceStatusInfo.IOS
            // Both conditions must hold. A null finishedAllSteps counts as not finished.
            if (setupInfo.finishedAllSteps == true && deviceStatus.activationState == ActivationState.ACTIVATED) {
                deviceDataRepository.removeProfile(udid)
                mutableState.update { it.copy(setupIsCompleted = true) }
                hideActivationAlert()
                hideManualActivationAlert()
                updateIosDeviceStatus()
                updateIosAccountLocks()
                showDeviceActivationResultAlert()
                activationTimer.cancel()
            }
            delay(1000)
        }
    }

    // Asks for Wi-Fi first when none is stored, and remembers to resume activation afterwards.
    // Otherwise it starts the five-minute timer and the activation alert, skips setup before or
    // after activation as skipFirst says, and handles the result.
    private suspend fun activateDevice(
        udid: String,
        deviceBasicInfo: DeviceBasicInfo.IOS,
        skipFirst: Boolean,
        ignoreWifiSettings: Boolean = false
    ) {
        // ignoreWifiSettings lets onSetWifi and onContinueWithoutWifi resume without asking again.
        if (!state.value.wifiSettingsExist && !ignoreWifiSettings) {
            mutableState.update { it.copy(activateAfterWifi = true) }
            showInputWifiAlert()
            return
        }

        startActivationTimer()
        showActivationAlert()

        // With skipFirst, setup is skipped before activation. Without it, setup is skipped only
        // after a successful activation.
        if (skipFirst) {
            skipSetup(udid, deviceBasicInfo)
        }

        val activation = deviceDataRepository.activateDevice(udid)
        when (activation?.result) {
            IosDeviceActivationStatus.ACTIVATED -> {
                if (!skipFirst) {
                    skipSetup(udid, deviceBasicInfo)
                }
                hideActivationAlert()
            }

            // An activation-locked device needs credentials. The message returned with this result
            // is stored as linkedId for that alert.
            IosDeviceActivationStatus.ACTIVATION_LOCKED -> {
                hideActivationAlert()
                showInputCredentialsAlert()
                setLinkedId(activation.message)
            }

            else -> {
                // Any other result, including no answer at all, only closes the alert; the
                // activation timer keeps running.
                hideActivationAlert()
            }
        }
    }

    // Follows the same flow as activateDevice but sends an email and password, and it never asks
    // for Wi-Fi.
    private suspend fun activateDeviceWithCredentials(
        udid: String,
        deviceBasicInfo: DeviceBasicInfo.IOS,
        email: String,
        password: String,
        skipFirst: Boolean
    ) {
        if (skipFirst) {
            skipSetup(udid, deviceBasicInfo)
        }

        // The credentials alert closes before the request and reopens below unless the device
        // activated.
        hideInputCredentialsAlert()
        showActivationAlert()

        val activation = deviceDataRepository.activateDeviceWithCredentials(
            udid = udid,
            email = email,
            password = password
        )
        when (activation?.result) {
            IosDeviceActivationStatus.ACTIVATED -> {
                if (!skipFirst) {
                    skipSetup(udid, deviceBasicInfo)
                }
                hideActivationAlert()
            }

            IosDeviceActivationStatus.ACTIVATION_LOCKED -> {
                hideActivationAlert()
                showInputCredentialsAlert()
                setLinkedId(activation.message)
            }

            else -> {
                // Any other result, including no answer, sets showSuccessActivate and reopens the
                // credentials alert.
                mutableState.update {
                    it.copy(showSuccessActivate = true)
                }
                showInputCredentialsAlert()
            }
        }
    }

    // Skips the setup screens using the Wi-Fi details in State, then waits for setup to finish. If
    // it does not finish in time, the activation alert gives way to the manual activation alert. A
    // null answer from skipWifiRequired counts as false.
    private suspend fun skipSetup(udid: String, deviceBasicInfo: DeviceBasicInfo.IOS) {
        val skipWifiRequired = deviceDataRepository.skipWifiRequired(deviceBasicInfo) == true
        deviceDataRepository.skipDeviceSetup(
            udid = udid,
            skipWifi = skipWifiRequired,
            wifiName = state.value.wifiSsid,
            wifiPassword = state.value.wifiPassword
        )

        val finished = awaitSkipFinish(udid)
        if (finished.not()) {
            hideActivationAlert()
            showManualActivationAlert()
        }
    }

    // Reads the status once, then again every 5 seconds, for at most 1 minute 20 seconds. Example:
    // setup finished on the third read, about 10 seconds in, gives true. A setup still unfinished
    // when time runs out gives false from the last read.
    private suspend fun awaitSkipFinish(udid: String): Boolean {
        var setupInfo = deviceDataRepository.updateDeviceSetupStatusInfo(udid)

        withTimeoutOrNull(1.toDuration(DurationUnit.MINUTES) + 20.toDuration(DurationUnit.SECONDS)) {
            while (setupInfo.finishedAllSteps != true) {
                delay(5000) // Check every 5 seconds
                setupInfo = deviceDataRepository.updateDeviceSetupStatusInfo(udid)
            }
        }

        return setupInfo.finishedAllSteps == true
    }

    // Lock steps: step 1 is the device status and step 2 the account locks. The status is
    // refreshed until step 1 is done. The account locks are refreshed once step 1 is done and
    // either step 2 is still open without a locked passcode being required, or locks are still
    // reported. Any failure is printed and ignored.
    suspend fun onUpdateDeviceLocks() {
        try {
            if (state.value.deviceLockStepsCompleted.contains(1).not()) {
                when (state.value.type) {
                    DeviceTestTypes.IOS -> updateIosDeviceStatus()
                    DeviceTestTypes.ANDROID -> {
                        updateAndroidDeviceStatus()
                    }
                    DeviceTestTypes.MANUAL -> {}
                }
            }
            // True when the stored test still reports any account lock
            val hasLocks = when (val test = state.value.test) {
                is DeviceTest.IOS -> with(test.deviceAccountLocksInfo) {
                    activationLock == true || FMIP == true || iCloud == true || MDM == true || passcode == true
                }
                is DeviceTest.Android -> with(test.deviceAccountLocksInfo) {
                    google == true || passcode == true
                }
                else -> false
            }
            // Refresh account locks once the first lock step is done: either step 2 is still pending
            // and no locked passcode is required, or locks are still reported
            if ((state.value.deviceLockStepsCompleted.contains(1)
                        && state.value.deviceLockStepsCompleted.contains(2).not()
                        && state.value.passcodeRequiresDeviceLocked.not())
                || (state.value.deviceLockStepsCompleted.contains(1) && hasLocks)) {
                // The steps are read again after the status update, so a call whose status update
                // completes step 1 goes on to the locks. Example: with steps [1] and no locked
                // passcode required, the locks are refreshed. With steps [1, 2], they are
                // refreshed only while the test still shows a lock such as iCloud.
                when (state.value.type) {
                    DeviceTestTypes.IOS -> updateIosAccountLocks()
                    DeviceTestTypes.ANDROID -> {
                        updateAndroidAccountLocks()
                    }
                    DeviceTestTypes.MANUAL -> {}
                }
            }
        } catch (t : Throwable) {
            t.printStackTrace()
        }
    }

    // Reloads the saved test, overlays the lock values the user changed and the current external
    // diagnostics, counts the internal issues and saves the result under buyBack.id. Without a
    // deviceTestId it asks for id 0. A result that is neither Android nor iOS saves nothing.
    private suspend fun updateDeviceTest() {
        val result = tradeInsRepository.findDeviceTest(state.value.deviceTestId ?: 0)
        when (result) {
            is DeviceTest.Android -> {
                var accountLocks = result.deviceAccountLocksInfo
                // Values the user changed replace what the device reported.
                if (state.value.passcodeUpdated) {
                    accountLocks = accountLocks.copy(passcode = state.value.passcodeNewValue)
                }
                if (state.value.accountLocksUpdated) {
                    accountLocks = accountLocks.copy(google = state.value.googleNewValue)
                }
                val deviceSummary = AndroidDeviceSummary(
                    hardwareProblems = androidDataRepository.getDeviceInternalHardwareProblems(
                        internalStatus = result.deviceInternalDiagnosticsInfo.toAndroidDataRepository(),
                        capabilities = result.deviceCapabilitiesInfo.toAndroidDataRepository(),
                    ),
                    batteryHardwareProblems = androidDataRepository.getBatteryHardwareProblems(
                        batteryStatusInfo = result.deviceBatteryStatusInfo.toAndroidDataRepository(),
                        capabilities = result.deviceCapabilitiesInfo.toAndroidDataRepository()
                    )
                )
                // The saved carrier status is the one derived from the IMEI lookup or set by the
                // user. External diagnostics from the other platform, or none at all, are saved as
                // empty results.
                val updatedAndroidTest = result.copy(
                    deviceBasicInfo = result.deviceBasicInfo.copy(
                        carrierLockStatus = state.value.carrierLockStatusFromApi
                    ),
                    deviceInternalIssues = androidDataRepository.getDeviceIssues(deviceSummary).size,
                    deviceStatusInfo = result.deviceStatusInfo,
                    deviceAccountLocksInfo = accountLocks,
                    deviceExternalDiagnosticsInfo = (state.value.externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.Android)
                        ?.toGraphModel() ?: com.adcentral.client.model.device.DeviceExternalDiagnosticsInfo(),
                    totalEmptyKeys = state.value.test?.totalEmptyKeys ?: 0
                )
                tradeInsRepository.updateDeviceTest(
                    state.value.buyBack.id,
                    updatedAndroidTest
                )
            }
            is DeviceTest.IOS -> {
                // How the passcode value is chosen. With passcodeUpdated, the user's value is used
                // whatever happens below. Otherwise, a required locked passcode clears it to null,
                // but only for devices whose service is reported deprecated. For every other
                // device the stored value is kept.
                val accountLocksData = if (state.value.passcodeUpdated) {
                    result.deviceAccountLocksInfo.copy(passcode = state.value.passcodeNewValue)
                } else {
                    result.deviceAccountLocksInfo
                }
                var account = accountLocksData
                if (state.value.passcodeUpdated) {
                    account = account.copy(passcode = state.value.passcodeNewValue)
                } else if (state.value.passcodeRequiresDeviceLocked) {
                    account = account.copy(passcode = null)
                } else {
                    account = account.copy(passcode = account.passcode)
                }
                // The adjusted passcode value only applies to devices whose service is deprecated
                if (deviceDataRepository.hasServiceDeprecated(result.deviceBasicInfo.toIOSDataRepository()) != true) {
                    account = accountLocksData
                }
                // All five iOS lock values are replaced together, including any that are still
                // null.
                if (state.value.accountLocksUpdated) {
                    account = account.copy(
                        MDM = state.value.mDMNewValue,
                        profiles = state.value.profilesNewValue,
                        activationLock = state.value.activationLockNewValue,
                        iCloud = state.value.iCloudNewValue,
                        FMIP = state.value.fMIPNewValue
                    )
                }
                val deviceSummary = IosDeviceSummary(
                    hardwareProblems = deviceDataRepository.getDeviceInternalHardwareProblems(
                        internalStatus = result.deviceInternalDiagnosticsInfo.toIOSDataRepository(),
                        capabilities = result.deviceCapabilitiesInfo.toIOSDataRepository(),
                    ),
                    batteryHardwareProblems = deviceDataRepository.getBatteryHardwareProblems(
                        batteryStatusInfo = result.deviceBatteryStatusInfo.toIOSDataRepository(),
                        capabilities = result.deviceCapabilitiesInfo.toIOSDataRepository()
                    )
                )
                // The basic and status info are kept as loaded.
                val updatedIosTest = result.copy(
                    deviceBasicInfo = result.deviceBasicInfo,
                    deviceInternalIssues = deviceDataRepository.getDeviceIssues(deviceSummary).size,
                    deviceStatusInfo = result.deviceStatusInfo,
                    deviceAccountLocksInfo = account,
                    deviceExternalDiagnosticsInfo = (state.value.externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.IOS)
                        ?.toGraphModel() ?: com.adcentral.client.model.device.DeviceExternalDiagnosticsInfo(),
                    totalEmptyKeys = state.value.test?.totalEmptyKeys ?: 0,
                )
                tradeInsRepository.updateDeviceTest(
                    state.value.buyBack.id,
                    updatedIosTest
                )
            }
            else -> {}
        }
    }

    // Refreshes the iOS account locks and records the result in State and in the lock steps. The
    // test in State must be iOS; the cast fails otherwise.
    private suspend fun updateIosAccountLocks(triggerByDeviceLockEvent: Boolean = false,
                                              deviceLockEventDetected: Boolean = false,
                                              isCheckForContinue: Boolean = false
    ) {
        val oldTest = state.value.test as DeviceTest.IOS
        // A detected lock event only marks the stored locks as device-locked, without querying the
        // device.
        val deviceInfo = if (deviceLockEventDetected) {
            oldTest.deviceAccountLocksInfo.copy(
                deviceLocked = true
            ).toIOSDataRepository()
        } else {
            // A missing udid queries with "0".
            val udid = oldTest.deviceBasicInfo.udid ?: "0"
            deviceDataRepository.updateAccountLocksInfo(udid) as DeviceAccountLocksInfo.IOS
        }
        val updatedTest = oldTest.copy(
            deviceAccountLocksInfo = deviceInfo.toIosGraphModel()
        )

        // status false means no lock remains. That completes step 2 and moves on to step 3;
        // otherwise the current step stays.
        val resultPass = deviceInfo.status == false

        val completedSteps =
            state.value.deviceLockStepsCompleted.toMutableList()
        if(resultPass && !state.value.deviceLockStepsCompleted.contains(2)) {
            completedSteps.add(2)
        }

        val newLockStep =  if(resultPass) 3 else state.value.currentDeviceLockStep

        // showFailCard is false during a continue check that passes. Otherwise it is shown when
        // the refresh was not triggered by a lock event and the device requires a locked passcode.
        mutableState.update {
            it.copy(
                test = updatedTest,
                // A device that already passed while checking to continue never shows the fail card
                showFailCard = if (isCheckForContinue && resultPass) false else !triggerByDeviceLockEvent && deviceInfo.passcodeRequireDeviceLocked == true,
                requiredPasscodeSuccess = true,
                requiredMDMPass = true,
                passcodeSuccess = deviceInfo.passcode,
                MDMSuccess = deviceInfo.MDM,
                activationLockSuccess = deviceInfo.activationLock,
                iCloudSuccess = deviceInfo.iCloud,
                fmipSuccess = deviceInfo.FMIP,
                profileInstalledSuccess = deviceInfo.profileInstalled,
                currentDeviceLockStep = newLockStep,
                deviceLockStepsCompleted = completedSteps.toList()
            )
        }

    }

    // Refreshes the iOS activation state. ACTIVATED completes step 1 and moves on to step 2.
    private suspend fun updateIosDeviceStatus() {
        val oldTest = state.value.test as? DeviceTest.IOS
        val udid = oldTest?.deviceBasicInfo?.udid ?: "0"
        val deviceInfo = deviceDataRepository.updateDeviceStatusInfo(udid) as DeviceStatusInfo.IOS
        val deviceStatusInfo = oldTest?.deviceStatusInfo?.copy(
            activationState = deviceInfo.activationState?.name
        )
        val updatedTest =  deviceStatusInfo?.let {
            oldTest!!.copy(
                deviceStatusInfo = it
            )
        }

        val resultPass = deviceInfo.activationState == ActivationState.ACTIVATED

        val completedSteps =
            state.value.deviceLockStepsCompleted.toMutableList()
        if(resultPass && !state.value.deviceLockStepsCompleted.contains(1)) {
            completedSteps.add(1)
        }

        val newLockStep =  if(resultPass) 2 else state.value.currentDeviceLockStep

        mutableState.update {
            it.copy(
                test = updatedTest,
                currentDeviceLockStep = newLockStep,
                deviceLockStepsCompleted = completedSteps.toList()
            )
        }

    }

    // Does for Android what the iOS lock refresh does, where status true means a lock remains. It
    // always hides the fail card.
    private suspend fun updateAndroidAccountLocks() {
        val oldTest = state.value.test as? DeviceTest.Android
        val uuid = state.value.test?.uuid ?: "0"

        val deviceInfo = androidDataRepository.updateAccountLocksInfo(uuid) as DeviceAccountLocksInfo.Android
        val updatedTest = oldTest?.copy(
            deviceAccountLocksInfo = deviceInfo.toGraphModel()
        )
        val resultPass = !deviceInfo.status

        val completedSteps =
            state.value.deviceLockStepsCompleted.toMutableList()
        if(resultPass && !state.value.deviceLockStepsCompleted.contains(2)) {
            completedSteps.add(2)
        }

        val newLockStep =  if(resultPass) 3 else state.value.currentDeviceLockStep

        mutableState.update {
            it.copy(
                test = updatedTest,
                currentDeviceLockStep = newLockStep,
                deviceLockStepsCompleted = completedSteps.toList(),
                showFailCard = false,
                requiredPasscodeSuccess = true,
                requiredMDMPass = true,
                passcodeSuccess = deviceInfo.passcode,
                googleSuccess = deviceInfo.google
            )
        }
    }

    // Android has no activation state to query, so every call marks step 1 done and makes step 2
    // current.
    private fun updateAndroidDeviceStatus() {
        val resultPass = true
        val completedSteps =
            state.value.deviceLockStepsCompleted.toMutableList()
        if(!state.value.deviceLockStepsCompleted.contains(1)) {
            completedSteps.add(1)
        }

        val newLockStep =  if(resultPass) 2 else state.value.currentDeviceLockStep

        mutableState.update {
            it.copy(
                currentDeviceLockStep = newLockStep,
                deviceLockStepsCompleted = completedSteps.toList(),
            )
        }

    }

    // Sends everything the screen has gathered to the buyback when the trade-in is cancelled,
    // including the partial test results.
    private suspend fun updateBuybackOnCancel() {
        val state = state.value
        val testedDevice = state.test
        val imei = when (testedDevice) {
            is DeviceTest.IOS -> {
                testedDevice.deviceBasicInfo.imei
            }

            is DeviceTest.Android -> {
                testedDevice.deviceBasicInfo.imei
            }

            else -> {
                null
            }
        }
        val serialNumber = when (testedDevice) {
            is DeviceTest.IOS -> {
                testedDevice.deviceBasicInfo.serialNumber
            }

            is DeviceTest.Android -> {
                testedDevice.deviceBasicInfo.serialNumber
            }

            else -> {
                null
            }
        }

        // This `when` has no else branch, so every grading mode must be listed here. ECO_MODE uses
        // the eco damage levels; CMR_MODE and STANDARD use the standard ones.
        val cosmeticInfo = when (state.organization.tradeinGradingMode) {
            TradeinGradingModes.ECO_MODE -> {
                IosDeviceCosmeticTestsInfo(
                    screen = state.screenEcoDamageLevel?.toIosCosmeticTestResult(),
                    frame = state.frameEcoDamageLevel?.toIosCosmeticTestResult(),
                    camera = state.cameraEcoDamageLevel?.toIosCosmeticTestResult(),
                    backScreen = state.backScreenEcoDamageLevel?.toIosCosmeticTestResult(),
                )
            }

            TradeinGradingModes.CMR_MODE, TradeinGradingModes.STANDARD -> {
                IosDeviceCosmeticTestsInfo(
                    screen = state.screenDamageLevel?.toIosCosmeticTestResult(),
                    frame = state.frameDamageLevel?.toIosCosmeticTestResult(),
                    camera = state.cameraDamageLevel?.toIosCosmeticTestResult(),
                    backScreen = state.backScreenDamageLevel?.toIosCosmeticTestResult(),
                )
            }
        }

        // Missing external diagnostics are sent as empty results for the platform of the test
        // type. The IMEI is preferred over the serial number, and with neither "" is sent. Without
        // a grade, A is sent. Pricing data goes only with STANDARD.
        tradeInsRepository.updateBuyBackTestItems(
            buyBackId = state.buybackUuid,
            deviceExternalDiagnosticsInfo = state.externalDiagnosticTests
                ?: if (state.type == DeviceTestTypes.ANDROID) {
                    DeviceExternalDiagnosticsInfo.Android()
                } else {
                    DeviceExternalDiagnosticsInfo.IOS()
                },
            cosmeticTestsInfo = cosmeticInfo,
            suggestedPrice = state.suggestedPrice,
            serialUdId = imei ?: serialNumber ?: "",
            manufacture = when (testedDevice) {
                is DeviceTest.IOS -> {
                    testedDevice.deviceBasicInfo.brand
                }

                is DeviceTest.Android -> {
                    testedDevice.deviceBasicInfo.brand
                }

                else -> {
                    null
                }
            } ?: "",
            model = when (testedDevice) {
                is DeviceTest.IOS -> {
                    testedDevice.deviceBasicInfo.modelName
                }

                is DeviceTest.Android -> {
                    testedDevice.deviceBasicInfo.modelName
                }

                else -> {
                    null
                }
            } ?: "",
            type = state.deviceType.name,
            gradingType = state.grade ?: TradeinGradingTypes.A,
            serialNumber = imei ?: serialNumber ?: "",
            deviceCapacity = when (testedDevice) {
                is DeviceTest.IOS -> {
                    testedDevice.deviceBasicInfo.memory
                }

                is DeviceTest.Android -> {
                    testedDevice.deviceBasicInfo.memory
                }

                else -> {
                    null
                }
            }?.toString() ?: "",
            imeiHistory = state.imeiHistory,
            imeiStatus = state.imeiStatus?.name ?: "-",
            carrierLockFromApi = state.carrierLockStatusFromApi ?: "-",
            imeiResult = state.prologResponse,
            pricing = when (state.organization.tradeinGradingMode) {
                TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> {
                    null
                }

                TradeinGradingModes.STANDARD -> {
                    state.pricingData
                }
            },
            isCarrierLocked = state.isCarrierLocked == true,
            isCarrierLockStatusDefinedByUser = state.isCarrierLockStatusDefinedByUser,
            haveAnAfterMarketReplacementStep = state.haveAnAfterMarketReplacement,
            isOriginalOemSPencilIncluded = state.isOriginalOemSPencilIncluded,
            isInContactWithLiquid = state.isInContactWithLiquid,
            deviceIsFinanced = state.deviceIsFinanced,
            isFrontRearCameraWorking = state.isFrontRearCameraWorking
        )
    }

    // Unlike anyTestsPassed, every listed check must succeed. GPS joins the list only when it is
    // enabled.
    private fun testsPassed(info: DeviceExternalDiagnosticsInfo.IOS): Boolean {
        val tests = mutableListOf(
            info.touchscreen,
            info.ringerOn,
            info.ringerOff,
            info.actionButton,
            info.captureButton,
            info.homeButton,
            info.audioJack,
            info.touchId,
            info.faceId,
            info.proximity,
            info.volumeUp,
            info.volumeDown,
            info.powerButton,
        )
        if (state.value.useGpsForIos) {
            tests.add(info.gps)
        }
        return tests.all { it.isSuccess() }
    }

    // Needs every internal check to succeed. The GPS chip is not part of this list.
    private fun testsPassed(internalInfo: DeviceInternalDiagnosticsInfo.IOS): Boolean {
        return listOf(
            internalInfo.bluetoothIC,
            internalInfo.wifiIC,
            internalInfo.frontCameraIC,
            internalInfo.backCameraIC,
            internalInfo.accelGyroIC,
            internalInfo.tristarIC,
            internalInfo.ambientLightIC,
            internalInfo.biometricsIC,
            internalInfo.multiTouchIC,
            internalInfo.nfcIC,
            internalInfo.frontIRCameraIC,
            internalInfo.frontIRProjectorIC,
            internalInfo.telephotoCameraIC,
            internalInfo.ultraWideCameraIC
        ).all { it.isSuccess() }
    }

    // A part without a result counts as passed.
    private fun testsPassed(partsInfo: com.ralrovio.iosdevicetester.DevicePartsVerificationInfo): Boolean {
        return listOf(
            partsInfo.battery,
            partsInfo.screen,
            partsInfo.fingerPrint,
            partsInfo.frontCamera,
            partsInfo.backCamera
        ).all { it?.isSuccess() ?: true }
    }

    // Marks the checks for hardware the device lacks as not applicable.
    private fun DeviceInternalDiagnosticsInfo.IOS.toPresentation(
        deviceCapabilitiesInfo: com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo.IOS?
    ): DeviceInternalDiagnosticsInfo.IOS {
        // Checks for hardware the capabilities do not confirm become NOT_APPLY, including when the
        // capabilities are null. Bluetooth and Wi-Fi pass through, biometrics is always NOT_APPLY,
        // and the GPS chip shows COMING_SOON unless GPS is enabled. tristarIC needs both
        // hasBattery and hasTristar.
        return this.let { deviceInternalDiagnosticTestsInfo ->
            DeviceInternalDiagnosticsInfo.IOS(
                bluetoothIC = deviceInternalDiagnosticTestsInfo.bluetoothIC,
                wifiIC = deviceInternalDiagnosticTestsInfo.wifiIC,
                gpsIC = if (state.value.useGpsForIos) {
                    deviceInternalDiagnosticTestsInfo.gpsIC
                } else {
                    InternalDiagnosticTestResult.COMING_SOON
                },
                frontCameraIC = if (deviceCapabilitiesInfo?.hasFrontCamera != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.frontCameraIC
                },
                backCameraIC = if (deviceCapabilitiesInfo?.hasBackCamera != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.backCameraIC
                },
                accelGyroIC = if (deviceCapabilitiesInfo?.hasAccelGyro != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.accelGyroIC
                },
                tristarIC = if (deviceCapabilitiesInfo?.hasBattery == true && deviceCapabilitiesInfo?.hasTristar == true) {
                    deviceInternalDiagnosticTestsInfo.tristarIC
                } else {
                    InternalDiagnosticTestResult.NOT_APPLY
                },
                ambientLightIC = if (deviceCapabilitiesInfo?.hasAmbientLightSensor != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.ambientLightIC
                },
                biometricsIC = InternalDiagnosticTestResult.NOT_APPLY,
                multiTouchIC = if (deviceCapabilitiesInfo?.has3DTouch != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.multiTouchIC
                },
                nfcIC = if (deviceCapabilitiesInfo?.hasNFC != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.nfcIC
                },
                frontIRCameraIC = if (deviceCapabilitiesInfo?.hasFrontIRCamera != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.frontIRCameraIC
                },
                frontIRProjectorIC = if (deviceCapabilitiesInfo?.hasFrontIRProjector != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.frontIRProjectorIC
                },
                telephotoCameraIC = if (deviceCapabilitiesInfo?.hasTelephotoCamera != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.telephotoCameraIC
                },
                ultraWideCameraIC = if (deviceCapabilitiesInfo?.hasUltraWideCamera != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.ultraWideCameraIC
                }
            )
        }
    }

    // Recomputes the totals from the capabilities. NOT_APPLY and COMING_SOON checks are left out
    // of totalTests, and only PASS counts as a success. Mic, hall effect and accelGyro are never
    // counted. Example: with screen, volume buttons, faceId and proximity present, GPS off and the
    // rest absent, the counted checks are power, touchscreen, both volumes, proximity and faceId,
    // six in all; four passes give 4 of 6.
    private fun DeviceExternalDiagnosticsInfo.IOS.toPresentation(
        deviceCapabilitiesInfo: DeviceCapabilitiesInfo.IOS?,
    ): DeviceExternalDiagnosticsInfo.IOS {
        val powerButton = powerButton
        val gps = if (state.value.useGpsForIos) gps else ExternalDiagnosticTestResult.COMING_SOON
        val touchscreen = if (deviceCapabilitiesInfo?.hasScreen == true) touchscreen else ExternalDiagnosticTestResult.NOT_APPLY
        val mic = if (deviceCapabilitiesInfo?.hasMic == true) ExternalDiagnosticTestResult.COMING_SOON else ExternalDiagnosticTestResult.NOT_APPLY
        val ringerOn = if (deviceCapabilitiesInfo?.hasRingerSwitch == true) ringerOn else ExternalDiagnosticTestResult.NOT_APPLY
        val ringerOff = if (deviceCapabilitiesInfo?.hasRingerSwitch == true) ringerOff else ExternalDiagnosticTestResult.NOT_APPLY
        val actionButton = if (deviceCapabilitiesInfo?.hasActionButton == true) actionButton else ExternalDiagnosticTestResult.NOT_APPLY
        val captureButton = if (deviceCapabilitiesInfo?.hasCaptureButton == true) captureButton else ExternalDiagnosticTestResult.NOT_APPLY
        val homeButton = if (deviceCapabilitiesInfo?.hasHomeButton == true) homeButton else ExternalDiagnosticTestResult.NOT_APPLY
        val audioJack = if (deviceCapabilitiesInfo?.hasAudioJack == true) audioJack else ExternalDiagnosticTestResult.NOT_APPLY
        val touchId = if (deviceCapabilitiesInfo?.hasTouchID == true) touchId else ExternalDiagnosticTestResult.NOT_APPLY
        val faceId = if (deviceCapabilitiesInfo?.hasFaceID == true) faceId else ExternalDiagnosticTestResult.NOT_APPLY
        val proximity = if (deviceCapabilitiesInfo?.hasProximitySensor == true) proximity else ExternalDiagnosticTestResult.NOT_APPLY
        val hallEffect = if (deviceCapabilitiesInfo?.hasMagneticSensor == true) ExternalDiagnosticTestResult.COMING_SOON else ExternalDiagnosticTestResult.NOT_APPLY
        val volumeUp = if (deviceCapabilitiesInfo?.hasVolumeButtons == true) volumeUp else ExternalDiagnosticTestResult.NOT_APPLY
        val volumeDown = if (deviceCapabilitiesInfo?.hasVolumeButtons == true) volumeDown else ExternalDiagnosticTestResult.NOT_APPLY
        val accelGyro = if (deviceCapabilitiesInfo?.hasAccelGyro == true) ExternalDiagnosticTestResult.COMING_SOON else ExternalDiagnosticTestResult.NOT_APPLY
        val tests = listOf(
            ringerOn,
            ringerOff,
            actionButton,
            captureButton,
            volumeUp,
            volumeDown,
            homeButton,
            powerButton,
            touchscreen,
            proximity,
            audioJack,
            faceId,
            touchId,
            mic,
            accelGyro,
            hallEffect,
            gps
        )
        val totalTests = tests.filter { it != ExternalDiagnosticTestResult.NOT_APPLY && it != ExternalDiagnosticTestResult.COMING_SOON }.size
        val totalSuccessTests = tests.filter { it == ExternalDiagnosticTestResult.PASS }.size
        return DeviceExternalDiagnosticsInfo.IOS(
            totalTests = totalTests,
            totalSuccessTests = totalSuccessTests,
            ringerOn = ringerOn,
            ringerOff = ringerOff,
            actionButton = actionButton,
            captureButton = captureButton,
            homeButton = homeButton,
            powerButton = powerButton,
            touchscreen = touchscreen,
            proximity = proximity,
            audioJack = audioJack,
            gps = gps,
            faceId = faceId,
            touchId = touchId,
            mic = mic,
            accelGyro = accelGyro,
            hallEffect = hallEffect,
            volumeUp = volumeUp,
            volumeDown = volumeDown,
        )
    }

    // Null capabilities make every part NOT_APPLY, and so does missing hardware. When
    // osNotSupported is true, the cameras keep only a DAMAGED result, the battery keeps any result
    // it has, and everything else becomes COMING_SOON.
    private fun DevicePartsVerificationInfo.toPresentation(
        deviceCapabilitiesInfo: DeviceCapabilitiesInfo.IOS?,
    ): DevicePartsVerificationInfo {
        val osNotSupported = deviceCapabilitiesInfo?.osNotSupported ?: true

        val backCamera = if (deviceCapabilitiesInfo?.hasBackCamera == true) {
            if (!osNotSupported) backCamera
            else {
                if (backCamera == IosPartVerificationResult.DAMAGED) backCamera else IosPartVerificationResult.COMING_SOON
            }
        } else {
            IosPartVerificationResult.NOT_APPLY
        }
        val frontCamera = if (deviceCapabilitiesInfo?.hasFrontCamera == true) {
            if (!osNotSupported) frontCamera
            else {
                if (frontCamera == IosPartVerificationResult.DAMAGED) frontCamera else IosPartVerificationResult.COMING_SOON
            }
        } else {
            IosPartVerificationResult.NOT_APPLY
        }
        val battery = if (deviceCapabilitiesInfo?.hasBattery == true) {
            if (!osNotSupported) battery
            else {
                battery ?: IosPartVerificationResult.COMING_SOON
            }
        } else {
            IosPartVerificationResult.NOT_APPLY
        }
        val screen = if (deviceCapabilitiesInfo?.hasScreen == true) {
            if (!osNotSupported) screen
            else IosPartVerificationResult.COMING_SOON
        } else {
            IosPartVerificationResult.NOT_APPLY
        }
        val fingerPrint = if (deviceCapabilitiesInfo?.hasTouchID == true) {
            if (!osNotSupported) fingerPrint
            else IosPartVerificationResult.COMING_SOON
        } else {
            IosPartVerificationResult.NOT_APPLY
        }
        return DevicePartsVerificationInfo(
            backCamera = backCamera,
            frontCamera = frontCamera,
            battery = battery,
            fingerPrint = fingerPrint,
            screen = screen,
        )
    }

    // The local isSuccess accepts PASS, NOT_APPLY and COMING_SOON and shadows any other isSuccess
    // inside this function. The lateral button is not listed, and GPS and the audio jack join only
    // when they are enabled.
    private fun DeviceExternalDiagnosticsInfo.Android.testsPassed(): Boolean {
        fun ExternalDiagnosticTestResult.isSuccess(): Boolean {
            return this == ExternalDiagnosticTestResult.PASS || this == ExternalDiagnosticTestResult.NOT_APPLY || this == ExternalDiagnosticTestResult.COMING_SOON
        }

        val standardTests = mutableListOf(
            touchscreen,
            fingerprint,
            proximity,
            volumeUp,
            volumeDown,
            powerButton,
        )
        if (state.value.useGpsForAndroid) {
            standardTests += gps
        }
        if (state.value.useAudioJackForAndroid) {
            standardTests += audioJack
        }

        return standardTests.all { it.isSuccess() }
    }

    // Here only PASS and NOT_APPLY succeed, so a COMING_SOON result fails. The cameras, biometrics
    // and 3D touch are not listed, and the GPS chip is always checked.
    private fun DeviceInternalDiagnosticsInfo.Android.testsPassed(): Boolean {
        fun InternalDiagnosticTestResult.isSuccess(): Boolean {
            return this == InternalDiagnosticTestResult.PASS || this == InternalDiagnosticTestResult.NOT_APPLY
        }

        return listOf(
            bluetoothIC,
            wifiIC,
            accelGyroIC,
            ambientLightIC,
            nfcIC,
            gpsIC,
        ).all { it.isSuccess() }
    }

    // Cameras, accelGyro, ambient light, 3D touch and NFC become NOT_APPLY unless the capabilities
    // confirm them. Biometrics is always NOT_APPLY. Bluetooth, Wi-Fi and the GPS chip pass
    // through.
    private fun DeviceInternalDiagnosticsInfo.Android.toPresentation(
        deviceCapabilitiesInfo: DeviceCapabilitiesInfo.Android?
    ): DeviceInternalDiagnosticsInfo.Android {
        val bluetoothIC = bluetoothIC
        val wifiIC = wifiIC
        val gpsIC = gpsIC
        val frontCameraIC = if (deviceCapabilitiesInfo?.hasFrontCamera == true) frontCameraIC else InternalDiagnosticTestResult.NOT_APPLY
        val backCameraIC = if (deviceCapabilitiesInfo?.hasBackCamera == true) backCameraIC else InternalDiagnosticTestResult.NOT_APPLY
        val accelGyroIC = if (deviceCapabilitiesInfo?.hasAccelGyro == true) accelGyroIC else InternalDiagnosticTestResult.NOT_APPLY
        val ambientLightIC = if (deviceCapabilitiesInfo?.hasAmbientLightSensor == true) ambientLightIC else InternalDiagnosticTestResult.NOT_APPLY
        val biometricsIC = InternalDiagnosticTestResult.NOT_APPLY
        val multiTouchIC = if (deviceCapabilitiesInfo?.has3DTouch == true) multiTouchIC else InternalDiagnosticTestResult.NOT_APPLY
        val nfcIC = if (deviceCapabilitiesInfo?.hasNFC == true) nfcIC else InternalDiagnosticTestResult.NOT_APPLY

        return DeviceInternalDiagnosticsInfo.Android(
            bluetoothIC = bluetoothIC,
            wifiIC = wifiIC,
            gpsIC = gpsIC,
            frontCameraIC = frontCameraIC,
            backCameraIC = backCameraIC,
            accelGyroIC = accelGyroIC,
            ambientLightIC = ambientLightIC,
            biometricsIC = biometricsIC,
            nfcIC = nfcIC,
            multiTouchIC = multiTouchIC,
        )
    }

    // Example: a guaranteed price of 100 and the input "80" give suggestedPrice 80 and a profit of
    // 20. The flag makes STANDARD pricing keep this value on later passes, while CMR and ECO
    // pricing overwrite it.
    fun setPrice(price: String) {
        // An unparseable price leaves the state untouched, including hasEditedPrice.
        val priceFloat = price.toFloatOrNull() ?: return
        mutableState.update {
            it.copy(
                suggestedPrice = priceFloat,
                // Shortfall against the guaranteed price, never below zero
                profit = (it.guaranteedPrice - priceFloat).coerceAtLeast(0f),
                hasEditedPrice = true,
            )
        }
    }

    // Turns one lookup into the IMEI status, carrier label, carrier colour and lock flags, stores
    // them, and uploads them to the buyback.
    private fun getGSMImeiStatus(
        blackListStatus: String?,
        greyListStatus: String?,
        imeiHistory: List<ImeiHistory>?,
        prologResponse: PrologMobileContentResponse?,
        prologStatus: PrologServiceStatusResponse?
    ) {
        // With no prologResponse and the service reported down, only the checker dialog opens.
        // imeiVerified stays false, so a later getGSMData call looks the IMEI up again.
        if (prologResponse == null && prologStatus != null && !prologStatus.alive) {
            mutableState.update {
                it.copy(
                    modal = Dialog.ImeiCheckerIssue
                )
            }
            return
        }
        mutableState.update {
            it.copy(
                imeiVerified = true,
                imeiStatus = when {
                    // Matching ignores case, and a null status never matches. The grey list is
                    // tested before the black list, so an IMEI on both lists is GRAYLISTED.
                    // Example: "NO" and "no" give CLEAN; greylist "si" gives GRAYLISTED; blacklist
                    // "no" with a null greylist gives null.
                    blackListStatus.equals("no", true) && greyListStatus.equals(
                        "no",
                        true
                    ) -> IMEIStatus.CLEAN

                    greyListStatus.equals("yes", true) || greyListStatus.equals(
                        "si",
                        true
                    ) -> IMEIStatus.GRAYLISTED

                    blackListStatus.equals("yes", true) || blackListStatus.equals(
                        "si",
                        true
                    ) -> IMEIStatus.BLACKLISTED

                    else -> null
                },
                imeiHistory = imeiHistory.orEmpty(),
                prologResponse = prologResponse
            )
        }
        // Read back from State right after the update above.
        val imeiStatus = state.value.imeiStatus
        val isFinanced = deviceDataRepository.deviceIsFinancedFromProlog(state.value.prologResponse)
        // The carrier lock from prologResponse is taken only for Manual and iOS tests; Android
        // gives null.
        val isLocked: Boolean? = when (state.value.test) {
            is DeviceTest.Manual, is DeviceTest.IOS -> deviceDataRepository.deviceIsCarrierLockFromProlog(
                state.value.prologResponse
            )

            is DeviceTest.Android -> null
            null -> null
        }
        val carrierFinancedReadAlphaTag = deviceDataRepository.prologGetCarrierFromFinancedId(
            state.value.prologResponse
        )
        // The label exists only for a CLEAN IMEI, in this order: financed, locked, unlocked. Any
        // other status gives null.
        val financeResult = if (imeiStatus == IMEIStatus.CLEAN) {
            if (isFinanced) {
                MR.strings.financed_on.localized(Locale.getDefault(), carrierFinancedReadAlphaTag.orEmpty())
            } else if (isLocked == true) {
                MR.strings.locked_on.localized(Locale.getDefault(), state.value.prologResponse?.carrier.orEmpty())
            } else {
                MR.strings.unlocked.localized().uppercase()
            }
        } else null
        var carrierLocked: String? = financeResult
        // For an Android device that is not financed, the label is replaced. CMR and ECO show
        // unlocked. STANDARD shows "-" when the settings ask for the carrier-lock answer, and
        // unlocked otherwise.
        if (state.value.type == DeviceTestTypes.ANDROID && !isFinanced) {
            carrierLocked = when (state.value.organization.tradeinGradingMode) {
                TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> MR.strings.unlocked.localized()
                    .uppercase()

                TradeinGradingModes.STANDARD -> if (state.value.tradeInSettings?.showCarrierLockStatusAndroid == true) "-" else MR.strings.unlocked.localized()
                    .uppercase()
            }
        }
        // ARGB colour of the carrier lock status
        val carrierLockColor = if (imeiStatus == IMEIStatus.CLEAN) {
            if (isFinanced) {
                0xFFFF7528
            } else if (isLocked == true) {
                0xFFFFAD00
            } else 0xFF30981F
        } else 0xFF434343
        // The label is written into the basic info of the read test.
        val test: DeviceTest? = when (val test = state.value.test) {
            is DeviceTest.Android -> test.copy(
                deviceBasicInfo = test.deviceBasicInfo.copy(
                    carrierLockStatus = carrierLocked
                )
            )

            is DeviceTest.IOS -> test.copy(
                deviceBasicInfo = test.deviceBasicInfo.copy(
                    carrierLockStatus = carrierLocked
                )
            )

            is DeviceTest.Manual -> null
            null -> null
        }
        // In STANDARD a financed device is locked. Otherwise isCarrierLocked becomes null when the
        // settings ask the user, which keeps pricing waiting for setAndroidCarrierLockStatus, and
        // false when they do not. Android devices get the neutral colour.
        mutableState.update {
            it.copy(
                isCarrierLocked = when (it.organization.tradeinGradingMode) {
                    TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> isFinanced
                    TradeinGradingModes.STANDARD -> if (isFinanced) true else if (it.tradeInSettings?.showCarrierLockStatusAndroid == true) null else false
                },
                carrierLockColor = when (it.type) {
                    DeviceTestTypes.ANDROID -> 0xFF434343
                    else -> carrierLockColor
                },
                carrierLockStatusFromApi = carrierLocked,
                test = test,
                deviceIsFinanced = isFinanced
            )
        }
        // For iOS tests, the lock from prologResponse replaces the value just set, even when it is
        // null. STANDARD pricing still treats a financed device as locked, because it checks
        // financing first.
        if (state.value.type == DeviceTestTypes.IOS) {
            mutableState.update {
                it.copy(
                    isCarrierLocked = isLocked,
                )
            }
        }
        // Reads State inside the coroutine, so the upload carries the values stored above.
        launchDefault(screenModelScope) {
            val state = state.value
            tradeInsRepository.updateBuyBackTestImei(
                buybackUuid = state.buybackUuid,
                imeiHistory = state.imeiHistory,
                imeiStatus = state.imeiStatus?.name ?: "-",
                prologResponse = state.prologResponse,
                carrierLockStatus = carrierLocked.orEmpty(),
                deviceIsCarrierLock = state.isCarrierLocked,
                isFinanced = isFinanced
            )
        }
    }

    // Does nothing once an IMEI is verified. A null IMEI only produces an error notice.
    internal fun getGSMData(imei: String?) {
        if (state.value.imeiVerified) {
            return
        }
        imei ?: run {
            launchDefault(screenModelScope) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.unable_check_imei.localized(),
                        type = NotificationType.ERROR
                    )
                )
            }
            return
        }
        // The lookup runs in its own coroutine, and both of its callbacks end in getGSMImeiStatus.
        launchDefault(screenModelScope) {
            // A lookup still running after 30 seconds is notified as delayed.
            val prologDelayJob = launch { prologDelay() }
            // Both paths pass every field they received; only the error path passes the Prolog
            // service status.
            getGSMDataLookup(imei, callback = { param ->
                getGSMImeiStatus(
                    prologResponse = param.prologResponse,
                    prologStatus = null,
                    greyListStatus = param.grayListStatus,
                    blackListStatus = param.blackListStatus,
                    imeiHistory = param.imeiHistory
                )
            }, errorCallBack = { param ->
                getGSMImeiStatus(
                    prologResponse = param.prologResponse,
                    imeiHistory = param.imeiHistory,
                    greyListStatus = param.grayListStatus,
                    blackListStatus = param.blackListStatus,
                    prologStatus = param.prologStatus
                )
            })
            // Cancelled when the lookup returns, so a quick lookup raises no delay notice.
            prologDelayJob.cancel()
        }
    }

    /**
     * Asks the server for the IMEI's GSM and Prolog data and keeps the GSM result. A Prolog answer
     * goes to callback; without one, errorCallBack gets the Prolog service marked as down.
     */
    private suspend fun getGSMDataLookup(
        imei: String,
        callback: (GsmLookupResult) -> Unit,
        errorCallBack: (GsmLookupResult) -> Unit,
    ) {
        // gsmResult is replaced even by null, so a failed lookup clears an earlier result. The
        // service counts as alive exactly when prologResult came back, so a lookup without it
        // always opens ImeiCheckerIssue in getGSMImeiStatus.
        val result = tradeInsRepository.getDeviceGsmData(imei, state.value.store.verifiedId())
        mutableState.update { it.copy(gsmResult = result?.gsmResult) }
        val lookup = GsmLookupResult(
            prologResponse = result?.prologResult,
            imeiHistory = result?.gsmResult?.imeiHistory,
            grayListStatus = result?.gsmResult?.greylistStatus,
            blackListStatus = result?.gsmResult?.blacklistStatus,
            prologStatus = PrologServiceStatusResponse(alive = result?.prologResult != null),
        )
        if (lookup.prologResponse != null) callback(lookup) else errorCallBack(lookup)
    }

    // Carries the results of one lookup to whichever callback handles them.
    data class GsmLookupResult(
        val prologResponse: PrologMobileContentResponse?,
        val imeiHistory: List<ImeiHistory>?,
        val grayListStatus: String?,
        val blackListStatus: String?,
        val prologStatus: PrologServiceStatusResponse?,
    )

    // Builds the cosmetic report from the given State: eco levels in ECO mode and standard levels
    // otherwise, in the order screen, frame, camera, back. A level that was never chosen stays
    // null.
    fun getCosmeticTest(state: State): IosDeviceCosmeticTestsInfo {

        return when (state.organization.tradeinGradingMode) {
            TradeinGradingModes.CMR_MODE, TradeinGradingModes.STANDARD -> {
                val screenDamageLevel = state.screenDamageLevel?.toIosCosmeticTestResult()
                val backDamageLevel = state.backScreenDamageLevel?.toIosCosmeticTestResult()
                val frameDamageLevel = state.frameDamageLevel?.toIosCosmeticTestResult()
                val cameraDamageLevel = state.cameraDamageLevel?.toIosCosmeticTestResult()

                IosDeviceCosmeticTestsInfo(
                    screenDamageLevel, frameDamageLevel, cameraDamageLevel, backDamageLevel
                )
            }

            TradeinGradingModes.ECO_MODE -> {
                val screenDamageLevel = state.screenEcoDamageLevel?.toIosCosmeticTestResult()
                val backDamageLevel = state.backScreenEcoDamageLevel?.toIosCosmeticTestResult()
                val frameDamageLevel = state.frameEcoDamageLevel?.toIosCosmeticTestResult()
                val cameraDamageLevel = state.cameraEcoDamageLevel?.toIosCosmeticTestResult()

                IosDeviceCosmeticTestsInfo(
                    screenDamageLevel, frameDamageLevel, cameraDamageLevel, backDamageLevel
                )
            }
        }
    }

    // Loads the store's balance into adCentralCredits. A failure only notifies.
    private fun getAdCentralCredits() {
        launchDefault(screenModelScope) {
            when (val result = organizationRepository.findDiagnosticCredits(
                state.value.store.verifiedId(), state.value.store.organizationId
            )) {
                is DiagnosticCreditsResponse.Success -> {
                    mutableState.update {
                        it.copy(
                            adCentralCredits = result.diagnosticCredits
                        )
                    }
                }

                is DiagnosticCreditsResponse.Error -> {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            title = MR.strings.unexpected_error.localized(),
                            message = result.data?.message ?: "",
                            type = NotificationType.ERROR
                        )
                    )
                }
            }

        }
    }

    // Opens the credits dialog. With false, it closes whatever dialog is open.
    fun onCreditsClick(open: Boolean) {
        mutableState.update {
            it.copy(modal = if (open) Dialog.Credits else null)
        }
    }

    // Resets the credit request form to its USD defaults as it closes the dialog.
    fun onCloseCreditsModal() {
        mutableState.update {
            it.copy(
                creditsRequested = false,
                adCentralCredits = 0,
                diagnosticCredits = "",
                creditValue = DiagnosticCreditsCurrency.getCurrencyValue(DiagnosticCreditsCurrency.USD),
                isTotalCreditsVisible = true,
                totalCreditsValue = "USD 0.00",
                diagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
                isTradeInsVisible = false,
                modal = null
            )
        }
    }

    // Credits can only be requested in non-zero multiples of 50.
    private fun areCreditsValid(): Boolean {
        // Example: "150" is valid, while "75", "0", "" and "abc" are not.
        val convert = state.value.diagnosticCredits.toIntOrNull()
        return convert != null && convert % 50 == 0 && convert != 0
    }

    // The success dialog opens before the request is sent, and the answer is not checked. Invalid
    // input only hides the total.
    fun onRequestCredits() {
        if (areCreditsValid()) {
            mutableState.update {
                it.copy(modal = Dialog.AdCoinsSucceedSubmit)
            }
            launchDefault(screenModelScope) {
                tradeInsRepository.requestAdCentralCredits(
                    DiagnosticRequestCreditsInfo(
                        userId = state.value.user.id,
                        storeId = state.value.store.verifiedId(),
                        organizationId = state.value.store.organizationId,
                        userFullName = "${state.value.user.firstName} ${state.value.user.lastName}",
                        userEmail = state.value.user.email,
                        storeEmail = state.value.store.email,
                        diagnosticCredits = state.value.diagnosticCredits,
                        totalCreditsValue = state.value.totalCreditsValue,
                        storeName = state.value.store.name
                    )
                )
            }
        } else {
            mutableState.update {
                it.copy(isTotalCreditsVisible = false)
            }
        }
    }

    // Recomputes the form from the typed value. Example with creditValue 0.5 and tradeInCost 2:
    // "100" gives a total of 50.0 and " 50 Trade-Ins", while "5" gives 2.5 and " 2 Trade-Ins"
    // because the division is on integers. Text that is not a number resets the form.
    fun onCreditsChange(value: String) {
        val delta = value.toIntOrNull()
        val creditCurrencyName =
            DiagnosticCreditsCurrency.getCurrencyName(state.value.diagnosticCreditsCurrency)
        mutableState.update {
            if (delta != null && value.isNotEmpty()) {
                val totalValue = delta * state.value.creditValue
                val total = (100 * totalValue).roundToInt() / 100.0
                val tradeins = if (delta == 0) {
                    0.toString()
                } else {
                    val totalAmount = delta / state.value.tradeInCost
                    totalAmount.toDouble().roundToInt().toString()
                }
                it.copy(
                    diagnosticCredits = value,
                    isTotalCreditsVisible = true,
                    totalCreditsValue = "$creditCurrencyName $total",
                    isTradeInsVisible = true,
                    adCoinsToTradeIns = " $tradeins Trade-Ins"
                )
            } else {
                it.copy(
                    diagnosticCredits = "",
                    totalCreditsValue = "$creditCurrencyName 0.00",
                    isTradeInsVisible = false,
                    adCoinsToTradeIns = " 0 Trade-Ins"
                )
            }
        }
    }

    // Closes the dialog and stops the testing jobs. It then starts the final test update, the
    // buyback update with the gathered results, the raw log upload and the cancel request in
    // separate coroutines, which finish in any order.
    fun onCancel() {
        mutableState.update { s ->
            s.copy(
                modal = null,
            )
        }
        stopJobs()

        screenModelScope.launchDefault {
            updateDeviceTest()
        }

        screenModelScope.launchDefault {
            updateBuybackOnCancel()
        }

        // Raw data is saved outside the screen model scope so it is not cancelled with the screen
        GlobalScope.launch {
            state.value.deviceTestId?.let { testId ->
                saveRawData(testId)
            }
        }

        screenModelScope.launchDefault {
            // This runs in its own coroutine, so OnCancel may reach subscribers before or after
            // the test and buyback updates have finished.
            // The trade-in is cancelled first, so the list that shows next has it CANCELLED.
            tradeInsRepository.updateBuyBackCancel(buybackUuid = state.value.buybackUuid)
            eventsMutableFlow.emit(Events.OnCancel)
        }
    }

    // Closes the dialog and, one second later, signals the read loops to start again.
    fun onCloseDeviceState() {
        mutableState.update { state -> state.copy(modal = null) }

        screenModelScope.launchDefault {
            // Start a new test after a short delay
            delay(1.toDuration(DurationUnit.SECONDS))
            runNewTestFlow.emit(Unit)
        }
    }

    // Marks the connection as lost and waits a second. If a new iOS read clears the flag within
    // that second, no dialog appears.
    fun onDeviceUnpluggedTryAgain() {
        mutableState.update { s ->
            s.copy(
                deviceConnectionLost = true,
            )
        }

        screenModelScope.launchDefault {
            delay(1000L)
            // Show the disconnected dialog if the connection is still lost after the delay
            if (state.value.deviceConnectionLost) {
                mutableState.update { s ->
                    s.copy(
                        modal = Dialog.DeviceDisconnectedWhenReading,
                    )
                }
            }
        }
    }

    // Opens a 20-minute window from now and records its start on the buyback. timeLeft is then
    // recomputed every second on the timer's thread, starting at once, and each tick that finds it
    // negative launches emitCancel.
    fun startTimer() {
        timer.cancel()
        timer = Timer()
        val startTimer = Clock.System.now()
        launchDefault(screenModelScope) {
            tradeInsRepository.updateBuyBackTestChecked(state.value.buybackUuid, startTimer)
        }
        mutableState.update {
            it.copy(
                timeStarted = startTimer,
                timeEnd = startTimer.plus(20.toDuration(DurationUnit.MINUTES)),
            )
        }
        timer.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run() {
                    mutableState.update {
                        it.copy(
                            timeLeft = it.timeEnd - Clock.System.now(),
                        )
                    }
                    if (state.value.timeLeft.isNegative()) {
                        launchDefault(screenModelScope) {
                            emitCancel(eventsMutableFlow)
                        }
                    }
                }
            },
            0,
            1.toDuration(DurationUnit.SECONDS).inWholeMilliseconds,
        )
    }

    // Opens a five-minute activation window. When it runs out, the manual and credentials alerts
    // close, runActivationTimer is launched unless the rejected alert is open, and the timer
    // cancels itself.
    private fun startActivationTimer() {
        activationTimer.cancel()
        activationTimer = Timer()
        val startTimer = Clock.System.now()
        mutableState.update {
            it.copy(
                timeActivationStarted = startTimer,
                timeActivationEnd = startTimer.plus(5.toDuration(DurationUnit.MINUTES)),
            )
        }
        activationTimer.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run() {
                    mutableState.update {
                        it.copy(
                            timeActivationLeft = it.timeActivationEnd - Clock.System.now(),
                        )
                    }
                    if (state.value.timeActivationLeft.isNegative()) {
                        onHideManualActivationAlert()
                        onHideInputCredentialsAlert()
                        if (!state.value.showDeviceRejectedAlert) {
                            screenModelScope.launch {
                                runActivationTimer()
                            }
                        }
                        activationTimer.cancel()
                    }
                }
            },
            0,
            1.toDuration(DurationUnit.SECONDS).inWholeMilliseconds,
        )
    }

    fun onCloseCancelDialog() {
        mutableState.update {
            it.copy(
                modal = null,
            )
        }
    }

    fun onOpenCancelDialog() {
        mutableState.update {
            it.copy(
                modal = Dialog.Cancel,
            )
        }
    }

    // isOpen gates the start of the iOS read and keeps the pairing watch running.
    fun onOpenScreen() {
        mutableState.update {
            it.copy(
                isOpen = true,
            )
        }
    }

    fun onCloseScreen() {
        mutableState.update {
            it.copy(
                isOpen = false,
            )
        }
    }

    // The list itself is not cleared, and cancelling a job that has already finished has no
    // effect.
    private fun stopJobs() {

        for (job in state.value.testingJobs) {
            job.cancel()
        }
    }

    // Unless the trade-in was submitted, leaving the screen cancels it on the server. GlobalScope
    // is used because screenModelScope is cancelled when the model is disposed.
    override fun onDispose() {
        super.onDispose()
        timer.cancel()
        activationTimer.cancel()
        if (!state.value.isSuccess) {
            GlobalScope.launch {
                tradeInsRepository.updateBuyBackCancel(
                    buybackUuid = state.value.buybackUuid,
                )
            }
        }
    }

    // Cancels the trade-in by buyBack.id with the user's details, unlike onCancel, which cancels
    // by uuid. OnCancel is emitted in its own coroutine whatever the server answers.
    fun onCancelTradeIn(cancellationDetails: String) {
        mutableState.update { it.copy(modal = null) }
        stopJobs()
        screenModelScope.launchDefault {
            updateDeviceTest()
        }
        screenModelScope.launchDefault {
            val tradeInId = state.value.buyBack.id
            val response = tradeInsRepository.cancelTradeIn(tradeInId, cancellationDetails)
            if (response == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.failed_update_status.localized(),
                        type = NotificationType.ERROR
                    )
                )
            }
        }
        GlobalScope.launch {
            state.value.deviceTestId?.let { deviceTestId ->
                saveRawData(deviceTestId)
            }
        }
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(Events.OnCancel)
        }
    }

    // Records the user's answer for an Android device. It sets the lock flag that STANDARD pricing
    // waits on, marks it as user-defined, and shows the neutral colour with a locked or unlocked
    // label.
    fun setAndroidCarrierLockStatus(value: Boolean) {
        mutableState.update {
            it.copy(
                isAndroidDevice = true,
                isCarrierLocked = value,
                isCarrierLockStatusDefinedByUser = true,
                carrierLockColor = 0xFF434343,
                carrierLockStatusFromApi = if (value) {
                    MR.strings.locked.localized().uppercase()
                } else {
                    MR.strings.unlocked.localized().uppercase()
                }
            )
        }
    }

    // true forces grade D in the grading flow.
    fun onSetAftermarketOption(value: Boolean) {
        mutableState.update {
            it.copy(
                haveAnAfterMarketReplacement = value
            )
        }
    }

    // false forces grade D in the grading flow.
    fun onSetFrontRearCamera(isWorking: Boolean) {
        mutableState.update {
            it.copy(
                isFrontRearCameraWorking = isWorking
            )
        }
    }

    // STANDARD tablet pricing reads this answer as missingOemPencil when it is false.
    fun onSetOemSPencilOption(value: Boolean) {
        mutableState.update {
            it.copy(
                isOriginalOemSPencilIncluded = value
            )
        }
    }

    // The grading flow waits for this answer only when the settings ask for it. In CMR, true also
    // decides grade D.
    fun onSetContactWithLiquidOption(value: Boolean) {
        mutableState.update {
            it.copy(
                isInContactWithLiquid = value
            )
        }
    }

    // Keeps one entry per manual test type: a new answer replaces the one of the same type. The
    // reduction is the response's maximum, the id is 0, and the store and buyback ids come from
    // State.
    fun setDeviceDiagnostics(type: TradeinTabletManualTestTypes, response: TradeinTabletManualTestResponse) {
        val tradeinTabletManualTest = TradeinTabletManualTest(
            id = 0,
            description = response.description,
            reduction = response.reductionMax,
            storeId = state.value.store.id,
            buybackId = state.value.buyBack.id,
            type = type
        )
        val exist = state.value.tradeinTabletManualTests.firstOrNull { it.type == type } != null
        val tabletManualTestList = if (!exist) {
            state.value.tradeinTabletManualTests + listOf(tradeinTabletManualTest)
        } else {
            state.value.tradeinTabletManualTests.map {
                if (it.type == type) {
                    tradeinTabletManualTest
                } else {
                    it
                }
            }
        }
        mutableState.update {
            it.copy(
                tradeinTabletManualTests = tabletManualTestList
            )
        }
    }

    // The trade-in was saved, so leaving the screen no longer cancels it.
    internal fun onTradeInSubmitted() {
        mutableState.update { it.copy(isSuccess = true) }
    }

    fun setCarrierLockColor(color: Long) {
        mutableState.update {
            it.copy(
                carrierLockColor = color
            )
        }
    }

    // PASS, NOT_APPLY and COMING_SOON count as success; any other result fails.
    private fun isExternalSuccess(r: ExternalDiagnosticTestResult): Boolean =
        when (r) {
            ExternalDiagnosticTestResult.PASS,
            ExternalDiagnosticTestResult.NOT_APPLY,
            ExternalDiagnosticTestResult.COMING_SOON -> true
            else -> false
        }

    // Same rule for internal results.
    private fun isInternalSuccess(r: InternalDiagnosticTestResult): Boolean =
        when (r) {
            InternalDiagnosticTestResult.PASS,
            InternalDiagnosticTestResult.NOT_APPLY,
            InternalDiagnosticTestResult.COMING_SOON -> true

            else -> false
        }

    // For parts, the passing result is ORIGINAL rather than PASS.
    private fun isIosPartSuccess(r: IosPartVerificationResult): Boolean =
        when (r) {
            IosPartVerificationResult.ORIGINAL,
            IosPartVerificationResult.NOT_APPLY,
            IosPartVerificationResult.COMING_SOON -> true

            else -> false
        }

    /**
     * Names the modal dialogs this screen can show. State.modal is a single nullable value, so at
     * most one dialog is open at a time and null means none is shown.
     * Dialogs the screen can show. State.modal holds at most one of these, so setting it replaces
     * any dialog already open, and null means no dialog is shown.
     */
    enum class Dialog {
        /**
         * Opened by onDeviceUnpluggedTryAgain when the connection is still lost a second later.
         */
        DeviceDisconnectedWhenReading,
        DeviceNotSupported,
        DeviceMismatch,
        /**
         * Opened by onOpenCancelDialog and closed by onCloseCancelDialog.
         */
        Cancel,
        /**
         * Opened by onCreditsClick(true).
         */
        Credits,
        /**
         * Shown by onRequestCredits as soon as the typed credits are valid.
         */
        AdCoinsSucceedSubmit,
        /**
         * Opened by getCurrentAdCoins when the balance is below tradeInCost.
         */
        NotEnoughAdCoins,
        /**
         * Opened by onShowDeviceLocksUpdater and closed by onHideDeviceLocksUpdater.
         */
        AccountLocksUpdater,
        /**
         * Opened by getGSMImeiStatus when prologResponse is missing and the service is reported
         * down.
         */
        ImeiCheckerIssue
    }

    sealed class Events {
        /**
         * onCancel and onCancelTradeIn emit this after starting their server calls.
         */
        data object OnCancel : Events()
        /**
         * Sent by onReviewOffer, with "-" when no carrier status exists yet.
         */
        data class OnReviewOffer(
            val carrierLockStatusFromApi: String,
            val suggestedPrice: Float,
        ) : Events()

        /**
         * Every Notification built in this model passes its type explicitly.
         */
        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS,
        ) : Events()

        data object OnContinue : Events()
        /**
         * The id is 0 while no customer has been loaded.
         */
        data class OnEditCustomer(val customerId: Int) : Events()
    }

    /**
     * Every update replaces the whole State, normally through copy, so fields left out of a copy
     * keep their old values. Because the state sits in a StateFlow, assigning a value equal to the
     * current one emits nothing. Equality covers every field, including the job list and the
     * bitmap. Nullable Booleans such as partsVerificationPassed or isCarrierLocked start as null,
     * which stays distinct from false, so checks must handle all three values.
     *
     * State of the device test screen. Only type, user, store, deviceType, organization,
     * buybackUuid and tradeInCost must be given when building the initial State. The default
     * buyBack is built from buybackUuid and store.id, which works only because Kotlin default
     * arguments may read parameters declared before them.
     *
     * @property type The [DeviceTestTypes] of the test for this device
     * @property user The current [User]
     * @property store The current [Store]; its id is used for the default [buyBack]
     * @property deviceType The [DeviceTypes] for the device
     * @property organization The current [Organization]
     * @property buybackUuid The uuid used to create the default [buyBack]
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
            phoneNumber = "1",//PHONE_NUMBER
        ),
        val currentStep: Int = 1,
        val qrCode: ImageBitmap? = null,
        val enableManualTests: Boolean = true,
        val batteryHealth: Int? = null,
        //Parts
        val partsVerificationPassed: Boolean? = null,
        val partsVerificationPassedScreen: Boolean? = null,
        val internalDiagnosticsPassed: Boolean? = null,
        val externalDiagnosticsPassed: Boolean? = null,
        // MENU
        val openedMenu: MenuSelection? = null, //dropDown with values
        val pricesOpen: Boolean = false,

        // TESTS
        val externalDiagnosticTests: DeviceExternalDiagnosticsInfo? = null,
        val faceIdTooltip: String? = null,  //tool tip on diagnostic widget
        val gradingAmbient: DamageLevel? = null,
        val screenDamageLevel: DamageLevel? = null,
        val screenEcoDamageLevel: EcoDamageLevel? = null,
        val backScreenDamageLevel: DamageLevel? = null,
        val backScreenEcoDamageLevel: EcoDamageLevel? = null,
        val frameDamageLevel: DamageLevel? = null,
        val frameEcoDamageLevel: EcoDamageLevel? = null,
        val cameraDamageLevel: DamageLevel? = null,
        val cameraEcoDamageLevel: EcoDamageLevel? = null,
        val openedPopupSection: PopupSections? = null, //section popup with damage buttons

        // Reading device
        val wasReadingDevice: Boolean = false,
        val lastTest: Instant? = null,
        val testRuns: Int = 0,
        val isAndroidTestRunning: Boolean = false,
        val isAndroidBuyBackCapability: Boolean = false,
        val unableToPair: Boolean = false,

        //Functional testing
        val test: DeviceTest? = null,
        val deviceTestId: Int? = null,
        val suggestedPrice: Float = 0f,
        val guaranteedPrice: Float = 0f,
        val profit: Float = 0f,
        val grade: TradeinGradingTypes? = null,
        val hasGrading: Boolean = false,
        val gradingCompleted: Boolean? = null,
        val fullyFunctional: Boolean? = null,

        // IMEI
        val imeiVerified: Boolean = false,
        val imeiStatus: IMEIStatus? = null,
        val imeiHistory: List<ImeiHistory> = emptyList(),
        val prologResponse: PrologMobileContentResponse? = null,
        val hasEditedPrice: Boolean = false,
        val actualDiagnosticCredits: Int = 0,
        // DIAGNOSTIC AND SUBMIT
        val adCentralCredits: Int = 0,
        val creditsRequested: Boolean = false,
        val diagnosticCredits: String = "",
        val creditValue: Double = DiagnosticCreditsCurrency.getCurrencyValue(currency = DiagnosticCreditsCurrency.USD),
        val validCredits: Boolean = true,
        val isTotalCreditsVisible: Boolean = true,
        val totalCreditsValue: String = "USD 0.00",
        val diagnosticCreditsCurrency: DiagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
        val allowSubmitCredits: Boolean = false,
        val isTradeInsVisible: Boolean = false,
        val adCoinsToTradeIns: String = " 0 Trade-Ins",
        val isFetchingBuyBackAccessorySettings: Boolean = false,
        val canEarnCredit: Boolean = false,
        // VALID WHEN IS SUBMITTED
        val isSuccess: Boolean = false, // Trade-In submitted and sent successfully
        /** Progress bar */
        val timeStarted: Instant = Clock.System.now(),
        val timeLeft: Duration = 400.seconds,
        val timeEnd: Instant  = Clock.System.now(),
        val tradeInCost: Int,
        val lockedImei: String? = null,
        // Device lock
        val deviceLockSteps: List<DeviceLockStep> = listOf(
            DeviceLockStep(1, "", 0),
            DeviceLockStep(2, "Remove Account Locks",0),
        ),
        val currentDeviceLockStep: Int = 1,
        val deviceLockStepsCompleted: List<Int> = emptyList(),
        val lockReviewOffer: Boolean = false,
        val isCarrierLocked: Boolean? = null,
        val carrierLockColor: Long = 0xFF434343,
        val isAndroidDevice: Boolean = false,

        val testingJobs: MutableList<Job> = mutableListOf(),
        val modal: Dialog? = null,

        // Manual entries
        val isOpen: Boolean = false,
        val isFirstTest: Boolean = true,
        val carrierLockStatusFromApi: String? = null,
        val pricingData: PricingData? = null,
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
        val showFailCard: Boolean = false,
        val requiredPasscodeSuccess: Boolean = false,
        val requiredMDMPass: Boolean = false,
        val passcodeSuccess: Boolean? = null,
        val MDMSuccess: Boolean? = null,
        val activationLockSuccess: Boolean? = null,
        val iCloudSuccess: Boolean? = null,
        val fmipSuccess: Boolean? = null,
        val profileInstalledSuccess: Boolean? = null,
        val googleSuccess: Boolean? = null,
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

        // Device activation
        /**
         * Used to show alert asking for device activation.
         */
        val showDeviceActivationAlert: Boolean = false,
        val showInputCredentialsAlert: Boolean = false,
        val showManualActivationAlert: Boolean = false,
        val showDeviceRejectedAlert: Boolean = false,
        val showDeviceActivationResultAlert: Boolean = false,
        val showSuccessActivate: Boolean = false,
        val activateAfterWifi: Boolean = false,
        val ignoreWifi: Boolean = false,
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
        val timeActivationStarted: Instant = Instant.DISTANT_PAST,
        val timeActivationLeft: Duration = 600.seconds,
        val timeActivationEnd: Instant = Instant.DISTANT_PAST,

        val tradeinTabletManualTests: List<TradeinTabletManualTest> = emptyList(),
        val deviceConnectionLost: Boolean = false,
        val isInContactWithLiquid: Boolean? = null,

        // Set by the iOS read (RunIosDeviceTest.kt)
        val backEnabled: Boolean = true,
        val isTestSent: Boolean = false,
        val isDeviceRead: Boolean = false,
        val imei: String? = null,
        val showCarrierLock: Boolean = true,
        val skipAfterActivation: Boolean = false,
        val isDrained: Boolean = false,
        val isActivated: Boolean = false,
    ) {
        // Any field added to State must also be compared here. Otherwise an update that changes
        // only that field would compare equal and never reach the screen.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is State) return false

            if (type != other.type) return false
            if (user != other.user) return false
            if (store != other.store) return false
            if (deviceType != other.deviceType) return false
            if (organization != other.organization) return false
            if (buybackUuid != other.buybackUuid) return false
            if (buyBack != other.buyBack) return false
            if (customer != other.customer) return false
            if (qrCode != other.qrCode) return false

            if (enableManualTests != other.enableManualTests) return false
            if (batteryHealth != other.batteryHealth) return false
            if (partsVerificationPassed != other.partsVerificationPassed) return false
            if (partsVerificationPassedScreen != other.partsVerificationPassedScreen) return false
            if (internalDiagnosticsPassed != other.internalDiagnosticsPassed) return false
            if (externalDiagnosticsPassed != other.externalDiagnosticsPassed) return false
            if (openedMenu != other.openedMenu) return false
            if (pricesOpen != other.pricesOpen) return false
            if (externalDiagnosticTests != other.externalDiagnosticTests) return false
            if (faceIdTooltip != other.faceIdTooltip) return false
            if (screenDamageLevel != other.screenDamageLevel) return false
            if (screenEcoDamageLevel != other.screenEcoDamageLevel) return false
            if (backScreenDamageLevel != other.backScreenDamageLevel) return false
            if (backScreenEcoDamageLevel != other.backScreenEcoDamageLevel) return false
            if (frameDamageLevel != other.frameDamageLevel) return false
            if (frameEcoDamageLevel != other.frameEcoDamageLevel) return false
            if (cameraDamageLevel != other.cameraDamageLevel) return false
            if (cameraEcoDamageLevel != other.cameraEcoDamageLevel) return false
            if (openedPopupSection != other.openedPopupSection) return false

            if (wasReadingDevice != other.wasReadingDevice) return false
            if (lastTest != other.lastTest) return false
            if (test != other.test) return false
            if (deviceTestId != other.deviceTestId) return false
            // compareTo treats NaN as equal to itself and tells 0.0 and -0.0 apart, unlike ==.
            if (suggestedPrice.compareTo(other.suggestedPrice) != 0) return false
            if (guaranteedPrice.compareTo(other.guaranteedPrice) != 0) return false
            if (profit.compareTo(other.profit) != 0) return false
            if (grade != other.grade) return false
            if (fullyFunctional != other.fullyFunctional) return false
            if (imeiVerified != other.imeiVerified) return false
            if (imeiStatus != other.imeiStatus) return false
            if (imeiHistory != other.imeiHistory) return false
            if (prologResponse != other.prologResponse) return false
            if (hasEditedPrice != other.hasEditedPrice) return false
            if (actualDiagnosticCredits != other.actualDiagnosticCredits) return false
            if (diagnosticCredits != other.diagnosticCredits) return false
            if (creditValue.compareTo(other.creditValue) != 0) return false
            if (validCredits != other.validCredits) return false
            if (totalCreditsValue != other.totalCreditsValue) return false
            if (diagnosticCreditsCurrency != other.diagnosticCreditsCurrency) return false
            if (allowSubmitCredits != other.allowSubmitCredits) return false
            if (adCoinsToTradeIns != other.adCoinsToTradeIns) return false
            if (isSuccess != other.isSuccess) return false
            if (timeStarted != other.timeStarted) return false
            if (timeLeft != other.timeLeft) return false
            if (timeEnd != other.timeEnd) return false
            if (tradeInCost != other.tradeInCost) return false
            if (lockedImei != other.lockedImei) return false
            if (deviceLockSteps != other.deviceLockSteps) return false
            if (currentDeviceLockStep != other.currentDeviceLockStep) return false
            if (deviceLockStepsCompleted != other.deviceLockStepsCompleted) return false
            if (lockReviewOffer != other.lockReviewOffer) return false
            if (isCarrierLocked != other.isCarrierLocked) return false
            if (carrierLockColor != other.carrierLockColor) return false
            if (testingJobs != other.testingJobs) return false
            if (modal != other.modal) return false
            if (isOpen != other.isOpen) return false
            if (isFirstTest != other.isFirstTest) return false
            if (carrierLockStatusFromApi != other.carrierLockStatusFromApi) return false
            if (pricingData != other.pricingData) return false
            if (passcodeConfiguredChanged != other.passcodeConfiguredChanged) return false
            if (passcodeRequiresDeviceLocked != other.passcodeRequiresDeviceLocked) return false
            if (passcodeUpdated != other.passcodeUpdated) return false
            if (accountLocksUpdated != other.accountLocksUpdated) return false
            if (passcodeNewValue != other.passcodeNewValue) return false
            if (mDMNewValue != other.mDMNewValue) return false
            if (activationLockNewValue != other.activationLockNewValue) return false
            if (iCloudNewValue != other.iCloudNewValue) return false
            if (fMIPNewValue != other.fMIPNewValue) return false
            if (profilesNewValue != other.profilesNewValue) return false
            if (googleNewValue != other.googleNewValue) return false
            if (mdmRequiresActivation != other.mdmRequiresActivation) return false
            if (gsmResult != other.gsmResult) return false
            if (tradeInSettings != other.tradeInSettings) return false
            if (haveAnAfterMarketReplacement != other.haveAnAfterMarketReplacement) return false
            if (isOriginalOemSPencilIncluded != other.isOriginalOemSPencilIncluded) return false
            if (isFrontRearCameraWorking != other.isFrontRearCameraWorking) return false
            if (useGpsForAndroid != other.useGpsForAndroid) return false
            if (useGpsForIos != other.useGpsForIos) return false
            if (useAudioJackForAndroid != other.useAudioJackForAndroid) return false
            if (deviceIsFinanced != other.deviceIsFinanced) return false
            if (isCarrierLockStatusDefinedByUser != other.isCarrierLockStatusDefinedByUser) return false
            if (partsVerificationAvailableKeys != other.partsVerificationAvailableKeys) return false
            if (showDeviceActivationAlert != other.showDeviceActivationAlert) return false
            if (showInputCredentialsAlert != other.showInputCredentialsAlert) return false
            if (showManualActivationAlert != other.showManualActivationAlert) return false
            if (showDeviceRejectedAlert != other.showDeviceRejectedAlert) return false
            if (showDeviceActivationResultAlert != other.showDeviceActivationResultAlert) return false
            if (activateAfterWifi != other.activateAfterWifi) return false
            if (showInputWifiAlert != other.showInputWifiAlert) return false
            if (wifiSsid != other.wifiSsid) return false
            if (wifiPassword != other.wifiPassword) return false
            if (wifiSettingsExist != other.wifiSettingsExist) return false
            if (wrongWifiSsidOrWifiPassword != other.wrongWifiSsidOrWifiPassword) return false
            if (wrongEmailOrPassword != other.wrongEmailOrPassword) return false
            if (linkedId != other.linkedId) return false
            if (skipSetupFirst != other.skipSetupFirst) return false
            if (setupIsCompleted != other.setupIsCompleted) return false
            if (allowActivateDevice != other.allowActivateDevice) return false
            if (timeActivationStarted != other.timeActivationStarted) return false
            if (timeActivationLeft != other.timeActivationLeft) return false
            if (timeActivationEnd != other.timeActivationEnd) return false
            if (tradeinTabletManualTests != other.tradeinTabletManualTests) return false
            if (deviceConnectionLost != other.deviceConnectionLost) return false
            if (isInContactWithLiquid != other.isInContactWithLiquid) return false
            if (backEnabled != other.backEnabled) return false
            if (isTestSent != other.isTestSent) return false
            if (isDeviceRead != other.isDeviceRead) return false
            if (imei != other.imei) return false
            if (showCarrierLock != other.showCarrierLock) return false
            if (skipAfterActivation != other.skipAfterActivation) return false
            if (isDrained != other.isDrained) return false
            if (isActivated != other.isActivated) return false

            if (MDMSuccess != other.MDMSuccess) return false
            if (activationLockSuccess != other.activationLockSuccess) return false
            if (adCentralCredits != other.adCentralCredits) return false
            if (canEarnCredit != other.canEarnCredit) return false
            if (creditsRequested != other.creditsRequested) return false
            if (currentStep != other.currentStep) return false
            if (fmipSuccess != other.fmipSuccess) return false
            if (googleSuccess != other.googleSuccess) return false
            if (gradingAmbient != other.gradingAmbient) return false
            if (gradingCompleted != other.gradingCompleted) return false
            if (hasGrading != other.hasGrading) return false
            if (iCloudSuccess != other.iCloudSuccess) return false
            if (ignoreWifi != other.ignoreWifi) return false
            if (isAndroidBuyBackCapability != other.isAndroidBuyBackCapability) return false
            if (isAndroidDevice != other.isAndroidDevice) return false
            if (isAndroidTestRunning != other.isAndroidTestRunning) return false
            if (isFetchingBuyBackAccessorySettings != other.isFetchingBuyBackAccessorySettings) return false
            if (isTotalCreditsVisible != other.isTotalCreditsVisible) return false
            if (isTradeInsVisible != other.isTradeInsVisible) return false
            if (passcodeSuccess != other.passcodeSuccess) return false
            if (profileInstalledSuccess != other.profileInstalledSuccess) return false
            if (requiredMDMPass != other.requiredMDMPass) return false
            if (requiredPasscodeSuccess != other.requiredPasscodeSuccess) return false
            if (showFailCard != other.showFailCard) return false
            if (showSuccessActivate != other.showSuccessActivate) return false
            if (testRuns != other.testRuns) return false
            if (unableToPair != other.unableToPair) return false

            return true
        }
    }

    // One snapshot of all grading inputs. As a data class it compares by value, which lets
    // distinctUntilChanged drop repeated snapshots. Its property order is the order in which the
    // init block destructures it.
    data class ManualTestsChecks(
        val gradingData: GradingData?,
        val prologResponse: PrologMobileContentResponse?,
        val isCarrierLocked: Boolean?,
        val haveAnAfterMarketReplacement: Boolean?,
        val isOriginalOemSPencilIncluded: Boolean?,
        val isInContactWithLiquid: Boolean?,
        val isFrontRearCameraWorking: Boolean?,
    )

    /*
     * Decides the grade of a tested device from its damage and diagnostic results.
     */
    data class GradingData(
        val deviceType: DeviceTypes,
        val batteryHealth: Int,

        val partsVerificationPassed: Boolean,
        val partsVerificationPassedScreen: Boolean,
        val internalDiagnosticsPassed: Boolean,
        val externalDiagnosticsPassed: Boolean,

        val screenDamageLevel: DamageLevel?,
        val frameDamageLevel: DamageLevel?,
        val cameraDamageLevel: DamageLevel?,
        val backScreenDamageLevel: DamageLevel?,

        val screenEcoDamageLevel: EcoDamageLevel?,
        val frameEcoDamageLevel: EcoDamageLevel?,
        val cameraEcoDamageLevel: EcoDamageLevel?,
        val backScreenEcoDamageLevel: EcoDamageLevel?,

        val tabletManualTests: List<TradeinTabletManualTest>?,
    ) {
        /**
         * Includes null levels, so all { NONE } fails while any level is unanswered, whereas count
         * { SMALL } simply skips nulls. Example: four null levels rule out grade A but pass B's
         * rule of at most one SMALL.
         */
        private val damage get() = listOf(screenDamageLevel, frameDamageLevel, cameraDamageLevel, backScreenDamageLevel)

        /**
         * The same list for the eco levels. Null levels fail isGradeAPlus and are counted by none
         * of the other eco checks.
         */
        private val damageEco get() = listOf(screenEcoDamageLevel, frameEcoDamageLevel, cameraEcoDamageLevel, backScreenEcoDamageLevel)

        /**
         * Grade A needs passed diagnostics and all four damage levels at NONE. MANUAL tests never
         * reach A.
         */
        fun isGradeA(
            mode: TradeinGradingModes,
            isInContactWithLiquid: Boolean?,
            testType: DeviceTestTypes,
        ): Boolean {
            return when (testType) {

                DeviceTestTypes.ANDROID -> {
                    // In CMR mode, battery health and parts verification are not checked, but
                    // liquid contact is. A null (unknown) liquid answer passes just like false;
                    // only true fails.
                    if (mode == TradeinGradingModes.CMR_MODE) {
                        externalDiagnosticsPassed
                                && internalDiagnosticsPassed
                                && damage.all { it == DamageLevel.NONE }
                                && isInContactWithLiquid != true
                    } else {
                        // STANDARD Android also needs battery 90..100. With the scores
                        // getAndroidTest writes, only Good health (100) qualifies.
                        externalDiagnosticsPassed
                                && internalDiagnosticsPassed
                                && batteryHealth in 90..100
                                && damage.all { it == DamageLevel.NONE }
                    }
                }

                DeviceTestTypes.IOS -> {
                    if (mode == TradeinGradingModes.CMR_MODE) {
                        externalDiagnosticsPassed
                                && internalDiagnosticsPassed
                                && damage.all { it == DamageLevel.NONE }
                                && isInContactWithLiquid != true
                    } else {
                        // STANDARD iOS adds parts verification and battery 85..100.
                        externalDiagnosticsPassed
                                && internalDiagnosticsPassed
                                && partsVerificationPassed
                                && batteryHealth in 85..100
                                && damage.all { it == DamageLevel.NONE }
                    }
                }

                DeviceTestTypes.MANUAL -> false
            }
        }

        /**
         * Any EXCESSIVE damage rules B out at once. Example outside CMR: levels SMALL, NONE, NONE,
         * NONE with battery 82 and passed checks give B, while two SMALL levels fail B and fall to
         * C.
         */
        fun isGradeB(mode: TradeinGradingModes, isInContactWithLiquid: Boolean?, testType: DeviceTestTypes): Boolean {
            val hasBigIssues = damage.any { it == DamageLevel.EXCESSIVE }
            if (hasBigIssues)
                return false
            val hasSomeDamage = damage.count { it == DamageLevel.SMALL }
            return when (testType) {
                DeviceTestTypes.IOS -> {
                    when (mode) {
                        TradeinGradingModes.CMR_MODE -> {
                            // CMR grade B needs at least one SMALL damage, so an undamaged
                            // device does not qualify here. A null liquid flag counts as no
                            // contact.
                            externalDiagnosticsPassed && internalDiagnosticsPassed &&
                                   hasSomeDamage >= 1 &&
                                   isInContactWithLiquid != true
                        }
                        else -> {
                            // Outside CMR, zero or one SMALL damage is allowed. The battery
                            // range is inclusive, so 80 passes and 79 fails.
                            externalDiagnosticsPassed && internalDiagnosticsPassed &&
                                   partsVerificationPassed &&
                                   batteryHealth in 80..100 &&
                                   hasSomeDamage <= 1
                        }
                    }
                }
                DeviceTestTypes.ANDROID -> {
                    when (mode) {
                        TradeinGradingModes.CMR_MODE -> {
                            externalDiagnosticsPassed && internalDiagnosticsPassed &&
                                   hasSomeDamage >= 1 &&
                                   isInContactWithLiquid != true
                        }
                        else -> {
                            externalDiagnosticsPassed && internalDiagnosticsPassed &&
                                   batteryHealth in 80..100 &&
                                   hasSomeDamage <= 1
                        }
                    }
                }
                DeviceTestTypes.MANUAL -> false
            }
        }

        /**
         * Unlike isGradeB there is no early return on EXCESSIVE damage: in CMR such damage is
         * one of the ways a device reaches grade C.
         */
        fun isGradeC(mode: TradeinGradingModes, isInContactWithLiquid: Boolean?, testType: DeviceTestTypes): Boolean {
            // In CMR, C means a failed diagnostic or an EXCESSIVE level. Outside CMR, it means
            // passed diagnostics, battery 60..100 and no EXCESSIVE level, and iOS also needs the
            // screen part passed.
            val hasBigIssues = damage.any { it == DamageLevel.EXCESSIVE }
            return when (testType) {
                DeviceTestTypes.IOS -> {
                    when (mode) {
                        TradeinGradingModes.CMR_MODE -> {
                            (!externalDiagnosticsPassed || !internalDiagnosticsPassed || hasBigIssues) &&
                            isInContactWithLiquid != true
                        }

                        else -> {
                            externalDiagnosticsPassed && internalDiagnosticsPassed &&
                                   partsVerificationPassedScreen &&
                                   batteryHealth in 60..100 &&
                                   !damage.any { it == DamageLevel.EXCESSIVE }
                        }
                    }
                }
                DeviceTestTypes.ANDROID -> {
                    when (mode) {
                        TradeinGradingModes.CMR_MODE -> {
                            // Android CMR ignores the liquid flag, while iOS CMR above
                            // requires it not to be true.
                            !externalDiagnosticsPassed || !internalDiagnosticsPassed || hasBigIssues
                        }
                        else -> {
                            externalDiagnosticsPassed && internalDiagnosticsPassed &&
                                   batteryHealth in 60..100 &&
                                   !damage.any { it == DamageLevel.EXCESSIVE }
                        }
                    }
                }
                DeviceTestTypes.MANUAL -> false
            }
        }

        fun isGradeD(mode: TradeinGradingModes, isInContactWithLiquid: Boolean?, testType: DeviceTestTypes): Boolean {
            // In CMR mode grade D depends only on the liquid flag and is decided before the test
            // type, so even MANUAL tests can be D here. A null flag gives false.
            if (mode == TradeinGradingModes.CMR_MODE)
                return isInContactWithLiquid == true

            // Outside CMR, D means failed diagnostics, an EXCESSIVE level or a battery outside
            // 0..100. The grading flow falls back to D after A, B and C fail anyway.
            return when (testType) {
                DeviceTestTypes.IOS -> {
                    !(externalDiagnosticsPassed && internalDiagnosticsPassed &&
                            batteryHealth in 0..100 &&
                            !damage.any { it == DamageLevel.EXCESSIVE })
                }
                DeviceTestTypes.ANDROID -> {
                    !(externalDiagnosticsPassed && internalDiagnosticsPassed &&
                            batteryHealth in 0..100 &&
                            !damage.any { it == DamageLevel.EXCESSIVE })
                }
                DeviceTestTypes.MANUAL -> false
            }
        }

        /**
         * Smartphones need both diagnostics to pass, tablets only the internal one. Any other
         * device type counts as broken.
         */
        fun isBroken(): Boolean {
            return when (deviceType) {
                DeviceTypes.SMARTPHONE -> !externalDiagnosticsPassed || !internalDiagnosticsPassed
                DeviceTypes.TABLET -> !internalDiagnosticsPassed
                else -> true
            }
        }

        /**
         * Every eco level must be COMME_NUOVO; a null level fails.
         */
        fun isGradeAPlus(): Boolean {
            return damageEco.all { it == EcoDamageLevel.COMME_NUOVO }
        }

        /**
         * No GRAFFI or INCISIONI level of any kind, and at least one NO_GRAFFI. Example:
         * COMME_NUOVO, NO_GRAFFI, COMME_NUOVO, COMME_NUOVO qualifies; replacing one COMME_NUOVO
         * with GRAFFI_1 does not.
         */
        fun isGradeAMinus(): Boolean {
            val hasGrafiIssues = damageEco.any { it == EcoDamageLevel.GRAFFI_1 }
            val hasGrafi2Issues = damageEco.any { it == EcoDamageLevel.GRAFFI_2 }
            val hasIncisioniIssues = damageEco.any { it == EcoDamageLevel.INCISIONI_1 }
            val hasIncisioni2Issues = damageEco.any { it == EcoDamageLevel.INCISIONI_2 }
            if (hasGrafiIssues || hasGrafi2Issues || hasIncisioniIssues || hasIncisioni2Issues)
                return false
            val hasSomeDamage = damageEco.count { it == EcoDamageLevel.NO_GRAFFI }
            return hasSomeDamage >= 1

        }

        /**
         * Allows GRAFFI_1 but nothing worse, and needs at least one GRAFFI_1. The grading flow
         * asks A_PLUS, A_MINUS, B_PLUS and so on in turn, so the worst damage present decides the
         * grade.
         */
        fun isGradeBPlus(): Boolean {
            val hasGrafi2Issues = damageEco.any { it == EcoDamageLevel.GRAFFI_2 }
            val hasIncisioniIssues = damageEco.any { it == EcoDamageLevel.INCISIONI_1 }
            val hasIncisioni2Issues = damageEco.any { it == EcoDamageLevel.INCISIONI_2 }
            if (hasGrafi2Issues || hasIncisioniIssues || hasIncisioni2Issues)
                return false
            val hasSomeDamage = damageEco.count { it == EcoDamageLevel.GRAFFI_1 }
            return hasSomeDamage >= 1

        }

        /**
         * Example: NO_GRAFFI, GRAFFI_2, COMME_NUOVO, COMME_NUOVO fails A_MINUS and B_PLUS because
         * of the GRAFFI_2 level, and qualifies here.
         */
        fun isGradeBMinus(): Boolean {
            val hasIncisioniIssues = damageEco.any { it == EcoDamageLevel.INCISIONI_1 }
            val hasIncisioni2Issues = damageEco.any { it == EcoDamageLevel.INCISIONI_2 }
            if (hasIncisioniIssues || hasIncisioni2Issues)
                return false
            val hasSomeDamage = damageEco.count { it == EcoDamageLevel.GRAFFI_2 }
            return hasSomeDamage >= 1
        }


        // Grade C+ requires no INCISIONI_2 damage and at least one INCISIONI_1 damage.
        fun isGradeCPlus(): Boolean {
            if (damageEco.any { it == EcoDamageLevel.INCISIONI_2 }) return false
            val hasSomeDamage = damageEco.count {
                it == EcoDamageLevel.INCISIONI_1
            }
            return hasSomeDamage >= 1
        }

        /**
         * Any INCISIONI_2 level gives C_MINUS, the last eco grade before NOT_WORKING.
         */
        fun isGradeCMinus(): Boolean {
            val hasSomeDamage = damageEco.count {
                it == EcoDamageLevel.INCISIONI_2
            }
            return hasSomeDamage >= 1
        }
    }

    data class OfferSummary(
        val productName: String,
        val isLoading: Boolean = false,
        val offer: Float? = null,
        val restSummary: Float = 0f,
    )
}

enum class Tabs { ALL, PHYSICAL, TECHNICAL }
