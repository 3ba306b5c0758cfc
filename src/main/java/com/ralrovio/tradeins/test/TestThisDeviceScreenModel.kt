package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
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
import com.adcentral.client.model.tradeins.PricingData
import com.adcentral.client.model.tradeins.TradeinPrice
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.roundDecimal
import com.ralrovio.checkin.base.uiControls.generateQRCode
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.android.AndroidDataRepository
import com.ralrovio.checkin.repository.checkIn.CheckInRepository
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.coroutines.launchDefault
import java.util.Timer
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

/**
 * Screen model for the device test step of a trade-in. State starts at step 2 with the given type,
 * user, store, device type, organization and buyback uuid.
 */
class TestThisDeviceScreenModel(
    type: DeviceTestTypes,
    user: User,
    store: Store,
    deviceType: DeviceTypes,
    organization: Organization,
    buybackUuid: String,
    private val quoteId: Int?,
    private val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository,
    private val customerRepository: CustomerRepository,
    private val deviceDataRepository: DeviceDataRepository,
    private val androidDataRepository: AndroidDataRepository,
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
        currentStep = 2
    )
) {

    private var timer = Timer()
    private var activationTimer = Timer()

    /**
     * A shared flow with no replay and no buffer: an event emitted while nothing collects is
     * dropped, and emit suspends until every current collector has taken it.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    private val eventsFlow = eventsMutableFlow.asSharedFlow()

    init {
        // A failure here is only printed, so the model is still built and the flows below still
        // start.
        try {
            refreshWifiSettings()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        when (state.value.organization.tradeinGradingMode) {
            TradeinGradingModes.STANDARD -> {

            }

            // CMR mode presets ambient and screen damage to NONE and counts the pencil as present.
            TradeinGradingModes.CMR_MODE -> {
                mutableState.update {
                    it.copy(
                        gradingAmbient = DamageLevel.NONE,
                        gradingScreen = DamageLevel.NONE,
                        hasOemPencil = true
                    )
                }
            }

            // ECO mode only presets the pencil as present.
            TradeinGradingModes.ECO_MODE -> {
                mutableState.update {
                    it.copy(
                        hasOemPencil = true
                    )
                }
            }
        }
        getCurrentAdCoins(true)

        // Collects every input of the grading into one ManualTestsChecks value
        state.map {
            // This runs on every state change, including the updates made inside onEach below. The
            // distinctUntilChanged at the end of the chain is what stops those updates from
            // re-running the pricing when no input has changed.
            getGradingData(it, deviceType)
        }.combine(
            state.map {
                it.prologResponse
            }.distinctUntilChanged()
        ) { gradingData, prologResponse ->
            ManualTestsChecks(gradingData, prologResponse, null, null, null, null, null)
        }.combine(
            state.map {
                it.isCarrierLocked
            }.distinctUntilChanged()
        ) { checks, isCarrierLocked ->
            checks.copy(isCarrierLocked = isCarrierLocked)
        }.combine(
            state.map {
                it.haveAnAfterMarketReplacement
            }.distinctUntilChanged()
        ) { checks, haveAnAfterMarketReplacement ->
            checks.copy(haveAnAfterMarketReplacement = haveAnAfterMarketReplacement)
        }.combine(
            state.map {
                it.isOriginalOemSPencilIncluded
            }.distinctUntilChanged()
        ) { checks, isOriginalOemSPencilIncluded ->
            checks.copy(isOriginalOemSPencilIncluded = isOriginalOemSPencilIncluded)
        }.combine(
            state.map {
                it.isInContactWithLiquid
            }.distinctUntilChanged()
        ) { checks, isInContactWithLiquid ->
            checks.copy(isInContactWithLiquid = isInContactWithLiquid)
        }.combine(
            state.map {
                it.isFrontRearCameraWorking
            }.distinctUntilChanged()
        ) { checks, isFrontRearCameraWorking ->
            checks.copy(isFrontRearCameraWorking = isFrontRearCameraWorking)
        }.distinctUntilChanged()
            .onEach { checks ->
                fun DamageLevel?.orNone(): DamageLevel = this ?: DamageLevel.NONE

                // The names must follow the component order of ManualTestsChecks, because
                // destructuring is by position.
                val (
                    gradingData,
                    prologResponse,
                    isCarrierLocked,
                    haveAnAfterMarketReplacement,
                    isOriginalOemSPencilIncluded,
                    isInContactWithLiquid,
                    isFrontRearCameraWorking
                ) = checks
                // Without grading data, every price, the grading and pricingData are cleared, so
                // no earlier price stays on screen.
                if (gradingData == null) {
                    mutableState.update {
                        it.copy(
                            hasGrading = false,
                            suggestedPrice = 0f,
                            guaranteedPrice = 0f,
                            profit = 0f,
                            grading = null,
                            gradingCompleted = null,
                            pricingData = null
                        )
                    }
                    return@onEach
                }
                // Waits until every manual question shown to the user has been answered
                if (state.value.tradeInSettings?.showAftermarketOptions == true && haveAnAfterMarketReplacement == null) {
                    return@onEach
                }
                // Only STANDARD tablets must answer the pencil question. CMR and ECO preset
                // hasOemPencil in init.
                if (state.value.organization.tradeinGradingMode == TradeinGradingModes.STANDARD && state.value.deviceType == DeviceTypes.TABLET && isOriginalOemSPencilIncluded == null) {
                    return@onEach
                }
                if (state.value.tradeInSettings?.showContactWithLiquid == true && isInContactWithLiquid == null) {
                    return@onEach
                }
                // An aftermarket part or a failed camera forces D in every mode. In ECO mode D is
                // not on the ECO scale, so it is priced by the else branch below, which uses the
                // not-working price.
                val grading =
                    if ((haveAnAfterMarketReplacement == true) || (isFrontRearCameraWorking == false)) {
                        TradeinGradingTypes.D
                    } else {
                        when (state.value.organization.tradeinGradingMode) {
                            TradeinGradingModes.ECO_MODE -> {
                                // The first matching check wins, so a broken device is NOT_WORKING
                                // even if a grade check would also match.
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
                            TradeinGradingModes.CMR_MODE, TradeinGradingModes.STANDARD -> {
                                when {
                                    // This reads isInContactWithLiquid from the state, not from
                                    // checks, and uses IOS as the test type when no test is set.
                                    // Checks run from A down, and anything unmatched becomes D.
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
                // The grading is published before pricing. If a later step returns early, the new
                // grading shows with the previous prices.
                mutableState.update {
                    it.copy(
                        hasGrading = true,
                        grading = grading,
                        gradingCompleted = true
                    )
                }
                // A device with an IMEI can only be priced once the Prolog check is back
                when (state.value.deviceType) {
                    DeviceTypes.SMARTPHONE -> {
                        prologResponse ?: return@onEach
                    }
                    DeviceTypes.TABLET -> {
                        val test = state.value.test
                        if (test is DeviceTest.Android) {
                            // An Android or iOS tablet with no IMEI is priced without waiting for
                            // Prolog. Any other tablet test, including a missing test, waits for
                            // it.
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
                // CMR and ECO always price as unlocked. In STANDARD, financing reported by Prolog
                // makes the device locked whatever the user answered. With neither financing nor
                // an answer, pricing stops here.
                val carrierMode = when (state.value.organization.tradeinGradingMode) {
                    TradeinGradingModes.ECO_MODE, TradeinGradingModes.CMR_MODE -> {
                        DeviceCarrierModes.UNLOCKED
                    }
                    TradeinGradingModes.STANDARD -> {
                        when {
                            // prologResponse can still be null here, for a tablet without an IMEI.
                            deviceDataRepository.deviceIsFinancedFromProlog(prologResponse) -> DeviceCarrierModes.LOCKED

                            isCarrierLocked == true -> DeviceCarrierModes.LOCKED
                            isCarrierLocked == false -> DeviceCarrierModes.UNLOCKED
                            else -> return@onEach
                        }
                    }
                }
                // This is a var because the STANDARD lookup rewrites modelName between attempts
                // and stores the result.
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
                        val hasExcessiveDamage =
                            gradingData.backScreenDamageLevel.orNone() == DamageLevel.EXCESSIVE ||
                                gradingData.cameraDamageLevel.orNone() == DamageLevel.EXCESSIVE
                        val isNotLargeCarrier = !deviceDataRepository.prologIsLargeCarrierFromFinancedId(prologResponse)
                        // An enterprise is priced under its own id. Any other organization uses
                        // the AdCentral id, or 0 when that is unknown.
                        val organizationId = if (state.value.organization.type == OrganizationTypes.ENTERPRISE) {
                            organization.id
                        } else {
                            organizationRepository.getAdCentralOrganizationId() ?: 0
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
                        // Only a tablet whose user said no to the original pencil counts as
                        // missing it. An unanswered question counts as not missing.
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
                when (state.value.organization.tradeinGradingMode) {
                    TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> {
                        val mainStreamOrganization = organizationRepository.getAdCentralOrganizationId()
                        // Brand aliases reported by the device database, mapped to the catalogue brand
                        val asusAliasBrand = listOf("asustek computer inc", "asus")
                        val xiaomiAliasBrand = listOf("redmi", "poco", "pocophone", "mi", "xiaomi")
                        val onePlusAliasBrand = listOf("1+", "oneplus")
                        // Matching is done on the lowercased, trimmed name. A brand without an
                        // alias keeps its original case, trimmed.
                        val normalizedBrand = state.value.gsmResult?.brandName?.lowercase()?.trim()
                        val brandName = when (normalizedBrand) {
                            in asusAliasBrand -> "Asus"
                            in xiaomiAliasBrand -> "Xiaomi"
                            in onePlusAliasBrand -> "OnePlus"
                            else -> when (state.value.deviceType) {
                                DeviceTypes.SMARTPHONE -> state.value.gsmResult?.brandName?.trim() ?: ""
                                DeviceTypes.TABLET -> when (val test = state.value.test) {
                                    is DeviceTest.Android -> test.deviceBasicInfo.brand?.trim() ?: ""
                                    is DeviceTest.IOS -> test.deviceBasicInfo.brand?.trim() ?: ""
                                    else -> ""
                                }
                                else -> ""
                            }
                        }
                        // This is null for an Android device that is neither smartphone nor
                        // tablet, and when there is no test. The lookup then falls back to the gsm
                        // marketing name.
                        val deviceName = when (val test = state.value.test) {
                            is DeviceTest.Android -> when (state.value.deviceType) {
                                DeviceTypes.SMARTPHONE -> state.value.gsmResult?.marketingName ?: ""
                                DeviceTypes.TABLET -> test.deviceBasicInfo.modelName ?: ""
                                else -> null
                            }
                            is DeviceTest.IOS -> test.deviceBasicInfo.modelName
                            else -> null
                        }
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
                        // CMR prices: A and B get the full price and C gets half, so 200 becomes
                        // 100. D uses the not-working price. With no pricing, or a price of zero
                        // or less, the price is 2.0.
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
                            // ECO multipliers are applied to the top price. For example, 300 at
                            // B_PLUS gives 270. With battery health at or under 85 this falls to
                            // 256.5. With no pricing, or a price of zero or less, the price is
                            // 2.0.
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
                        // Tablets ignore the price computed above and start again from the top
                        // price, so the battery cut is not applied. Example: B_MINUS (20) plus
                        // manual reductions of 15 gives 35, so 300 × 0.65 = 195. Grades outside
                        // the ECO scale reduce by 100. A total reduction of 100 or more gives 2.0.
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
                        // In these modes, suggested price, guaranteed price and profit all hold
                        // the same rounded value.
                        mutableState.update {
                            it.copy(
                                suggestedPrice = finalPrice.roundDecimal(),
                                guaranteedPrice = finalPrice.roundDecimal(),
                                profit = finalPrice.roundDecimal(),
                                pricingData = pricingData
                            )
                        }
                    }
                    TradeinGradingModes.STANDARD -> {
                        val iosDeviceName = when (val test = state.value.test) {
                            is DeviceTest.IOS -> test.deviceBasicInfo.modelName
                            else -> null
                        }
                        val test = state.value.test
                        val tradeinPrice: TradeinPrice? = if (test is DeviceTest.Android) {
                            // Tries the marketing name, then the model number, then the model name
                            pricingData = pricingData.copy(
                                modelName = when (state.value.deviceType) {
                                    DeviceTypes.SMARTPHONE -> state.value.gsmResult?.marketingName ?: ""
                                    DeviceTypes.TABLET -> test.deviceBasicInfo.modelName ?: ""
                                    else -> ""
                                }
                            )
                            // Android lookup order: marketing name (or tablet model name), then
                            // model number, then the raw model name. pricingData keeps the name
                            // from the first or second attempt. The third attempt's name is not
                            // stored.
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
                            // When an iOS model name exists, both attempts use it. The second
                            // attempt differs only when it is absent.
                            tradeInsRepository.getFinalPricing(
                                pricingData.copy(modelName = iosDeviceName ?: state.value.gsmResult?.marketingName ?: "")
                            ) ?: tradeInsRepository.getFinalPricing(
                                pricingData.copy(modelName = iosDeviceName ?: state.value.gsmResult?.modelName ?: "")
                            )
                        }
                        // When no price is found, a warning is shown and the prices from the last
                        // run stay in the state.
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
                        // Once the user has edited the suggested price, later runs keep the value
                        // in the state instead of the public price.
                        val suggestedPrice =
                            if (state.value.hasEditedPrice) state.value.suggestedPrice else tradeinPrice.publicPrice
                        // Tablet manual reductions are percentages of the guaranteed price. For
                        // example, 150 with a total of 30 gives 105. A total over 100, or a price
                        // of zero or less, gives 2.
                        val finalGuaranteedPrice = when (state.value.deviceType) {
                            DeviceTypes.TABLET -> {
                                val totalMinus = state.value.tradeinTabletManualTests.sumOf { it.reduction }
                                when {
                                    totalMinus > 100 -> 2f
                                    guaranteedPriceValue > 0.0 -> (guaranteedPriceValue * ((100 - totalMinus) / 100.0)).toFloat()
                                    else -> 2f
                                }
                            }
                            else -> guaranteedPriceValue
                        }
                        // At a total of 100 or more, or with a price of zero or less, the
                        // suggested price is 2.
                        val finalSuggestedPriceValue = when (state.value.deviceType) {
                            DeviceTypes.TABLET -> {
                                val totalMinus = state.value.tradeinTabletManualTests.sumOf { it.reduction }
                                when {
                                    totalMinus >= 100 -> 2f
                                    suggestedPrice > 0.0 -> (suggestedPrice * ((100 - totalMinus) / 100.0)).toFloat()
                                    else -> 2f
                                }
                            }
                            else -> suggestedPrice
                        }
                        // Profit is guaranteed minus suggested, never below zero. For example, 105
                        // − 90 gives 15, and 90 − 105 gives 0.
                        val profitAmount =
                            (finalGuaranteedPrice - finalSuggestedPriceValue).coerceAtLeast(0f)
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
                // This runs only on a run that reached a price. Every early return above skips it.
                screenModelScope.launchDefault {
                    updateBuyBackPrice()
                }
            }
            .launchIn(screenModelScope)

        screenModelScope.launchDefault {
            // The QR code encodes the buyback uuid. A null bitmap leaves the current qrCode as it
            // is.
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
            // The customer is fetched only after the buyback has loaded. If the buyback is
            // missing, an error is shown and no customer is fetched.
            val buyBack = tradeInsRepository.getBuyBack(buybackUuid)
            if (buyBack != null) {
                mutableState.update {
                    it.copy(
                        buyBack = buyBack
                    )
                }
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

        screenModelScope.launchDefault {
            val data = state.value
            val adCentralId = organizationRepository.getAdCentralOrganizationId()
            // This uses the same organization rule as pricing: an enterprise uses its own id, and
            // any other organization uses the AdCentral id or 0. The country defaults to US.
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

    private val runNewTestFlow = MutableSharedFlow<Unit>()

}
