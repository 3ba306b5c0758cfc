/*
 * Runs a buy-back IMEI screen. It keeps one immutable State, replaced through copy inside
 * mutableState.update, and sends one-shot Events through a shared flow. On creation it builds a QR
 * code from the buyback UUID and loads the store's diagnostic credits. onRunImei looks up GSM
 * data, getGSMImeiStatus turns it into a model name and list status and saves it, and the power-on
 * and broken toggles call getPricing to set the offer. onContinue sends the finished item and
 * needs imei and offer to be set by those earlier steps. The credits dialog is driven by
 * onCreditsChange and onRequestCredits.
 */
package com.ralrovio.tradeins.imei

import androidx.compose.ui.graphics.ImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.IMEIStatus
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.uiControls.generateQRCode
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.device.DeviceTypes
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticRequestCreditsInfo
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.gsm.client.GsmV2ContentResponse
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.Dialog
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import kotlin.math.roundToInt

/**
 * The constructor arguments seed the first State. tradeInCost is fixed at 2 here and later divides
 * the typed credits in onCreditsChange.
 */
class BuyBackImeiScreenModel(
    user: User,
    store: Store,
    buybackUuid: String,
    private val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository,
) : StateScreenModel<BuyBackImeiScreenModel.State>(
    BuyBackImeiScreenModel.State(
        user = user,
        store = store,
        buybackUuid = buybackUuid,
        tradeInCost = 2
    )
) {

    /**
     * devicePowerOn and deviceBroken stay null until the user answers, and getPricing checks for
     * that. loading blocks repeat IMEI runs, and modal selects which Dialog is shown.
     */
    data class State(
        val user: User,
        val store: Store,
        val buybackUuid: String,
        val imei: String? = null,
        val imeiVerified: Boolean = false,
        val qrCode: ImageBitmap? = null,
        val color: String? = null,
        val imeiStatus: IMEIStatus? = null,
        val imeiHistory: List<ImeiHistory> = emptyList(),
        val prologResponse: PrologMobileContentResponse? = null,
        val memory: String? = null,
        val brand: String? = null,
        val model: String? = null,
        val modelNumber: String? = null,
        val msgError: String? = null,
        val devicePowerOn: Boolean? = null,
        val deviceBroken: Boolean? = null,
        val actualDiagnosticCredits: Int = 0,
        val modal: Dialog? = null,
        val adCoinsToTradeIns: String = " 0 Trade-Ins",
        val diagnosticCredits: String = "",
        val creditValue: Double = DiagnosticCreditsCurrency.getCurrencyValue(DiagnosticCreditsCurrency.USD),
        val validCredits: Boolean = true,
        val totalCreditsValue: String = "USD 0.00",
        val diagnosticCreditsCurrency: DiagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
        val allowSubmitCredits: Boolean = false,
        val tradeInCost: Int,
        val loading: Boolean = false,
        val offer: Float? = null,
        val getPricingFailed: Boolean = false,
    )

    /**
     * These are one-off signals for the UI, kept apart from State so that a recomposition does not
     * replay them.
     */
    sealed class Events {
        data object OnContinue : Events()
        data object OnGotIt : Events()
        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS,
        ) : Events()
    }

    /**
     * Built with default arguments, the flow has no replay and no buffer. emit suspends until
     * current collectors take the event, and an event emitted with no collector is lost.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()

    /**
     * The two coroutines are independent, so the QR code and the credit count can arrive in either
     * order.
     */
    init {
        screenModelScope.launchDefault { generateBuyBackQrCode(buybackUuid) }
        screenModelScope.launchDefault {
            val response = organizationRepository.findDiagnosticCredits(
                state.value.store.verifiedId(),
                state.value.store.organizationId
            )
            when (response) {
                is DiagnosticCreditsResponse.Success -> {
                    // On Error, actualDiagnosticCredits keeps its old value, which is 0 at start.
                    // The notification message is empty when the error has no data or no message.
                    mutableState.update { it.copy(actualDiagnosticCredits = response.diagnosticCredits) }
                }

                is DiagnosticCreditsResponse.Error -> {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            response.data?.message ?: "",
                            NotificationType.ERROR
                        )
                    )
                }
            }
        }
    }

    private suspend fun generateBuyBackQrCode(buybackUuid: String) {
        // A null result skips the update, so state keeps its previous qrCode.
        generateQRCode(buybackUuid)
            ?.let { bitmap ->
                mutableState.update { state ->
                    state.copy(
                        qrCode = bitmap
                    )
                }
            }
    }

    /**
     * This is the same credit fetch as in init. onRunImei calls it after every GSM lookup so that
     * actualDiagnosticCredits is reloaded.
     */
    private fun getAdCentralCredits() {
        screenModelScope.launchDefault {
            val response = organizationRepository.findDiagnosticCredits(
                state.value.store.verifiedId(),
                state.value.store.organizationId
            )
            when (response) {
                is DiagnosticCreditsResponse.Success -> {
                    mutableState.update { it.copy(actualDiagnosticCredits = response.diagnosticCredits) }
                }

                is DiagnosticCreditsResponse.Error -> {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            response.data?.message ?: "",
                            NotificationType.ERROR
                        )
                    )
                }
            }
        }
    }

    // Credits must be a non-zero multiple of 50.
    private fun areCreditsValid(): Boolean {
        // toIntOrNull gives null for empty or non-numeric text, and the null check then fails. For
        // example, "100" passes, "75" fails on the modulo, "0" fails on the zero check, and ""
        // fails.
        val credits = state.value.diagnosticCredits.toIntOrNull()
        return (credits?.mod(50) == 0 && credits != 0)
    }

    /**
     * Only onRunImei calls this, once the lookup says there are enough coins. It picks a display
     * model name for each brand, picks a model number, classifies the list status, then writes
     * everything to state and saves it to the repository.
     */
    private fun getGSMImeiStatus(
        gsmResult: GsmV2ContentResponse,
        blackListStatus: String,
        greyListStatus: String,
        imeiHistory: List<ImeiHistory>,
        prologResponse: PrologMobileContentResponse?,
    ) {
        // Each when branch assigns these vals exactly once, which Kotlin's definite-assignment
        // check requires.
        val modelName: String
        val modelNumber: String?
        val imeiStatus: IMEIStatus?
        when (gsmResult.brandName.lowercase()) {
            "apple" -> {
                // The brand text is removed from the prolog model and the rest is trimmed, so a
                // model of "Apple iPhone 12" becomes "iPhone 12". replace is case-sensitive. When
                // there is no prolog model, marketingName is used.
                modelName =
                    prologResponse?.model?.replace(gsmResult.brandName, "")?.trim()
                        ?: gsmResult.marketingName
            }

            "oneplus", "1+" -> {
                // The brand is compared in lower case, so "OnePlus" also matches. The first map
                // entry whose value contains the GSM modelName supplies its key as the name. If
                // several entries match, map order decides, and with no match marketingName is
                // used.
                modelName = onePlusMarketingNames
                    .entries
                    .find { it.value.contains(gsmResult.modelName) }
                    ?.key
                    ?: gsmResult.marketingName
            }

            "motorola" -> {
                modelName = motorolaMarketingNames
                    .entries
                    .find { it.value.contains(gsmResult.modelName) }
                    ?.key
                    ?: gsmResult.marketingName
            }

            "huawei" -> {
                modelName = huaweiMarketingNames
                    .entries
                    .find { it.value.contains(gsmResult.modelName) }
                    ?.key
                    ?: gsmResult.marketingName
            }

            "oppo" -> {
                modelName = oppoMarketingNames
                    .entries
                    .find { it.value.contains(gsmResult.modelName) }
                    ?.key
                    ?: gsmResult.marketingName
            }

            "nokia" -> {
                modelName = nokiaMarketingNames
                    .entries
                    .find { it.value.contains(gsmResult.modelName) }
                    ?.key
                    ?: gsmResult.marketingName
            }

            "realme" -> {
                modelName = realmeMarketingNames
                    .entries
                    .find { it.value.contains(gsmResult.modelName) }
                    ?.key
                    ?: gsmResult.marketingName
            }

            else -> {
                // Brands without a name map use the GSM marketingName unchanged.
                modelName = gsmResult.marketingName
            }
        }

        // Motorola takes its number from the GSM modelName. Every other brand uses the prolog
        // number, which is null when there is no prolog response.
        modelNumber = when (gsmResult.brandName.lowercase()) {
            "motorola" -> gsmResult.modelName
            else -> prologResponse?.number
        }

        // The order matters. CLEAN needs both lists to read "no". A grey-list "yes" or "si" is
        // checked before the black list and maps to GRAYLISTED. Any other combination leaves
        // the status null.
        imeiStatus = when {
            blackListStatus.equals("no", ignoreCase = true) &&
                    greyListStatus.equals("no", ignoreCase = true) -> IMEIStatus.CLEAN

            greyListStatus.equals("yes", ignoreCase = true) ||
                    greyListStatus.equals("si", ignoreCase = true) -> IMEIStatus.GRAYLISTED

            // Example: black "yes" with grey "no" fails the first two tests and gives BLACKLISTED.
            // Black "yes" with grey "YES" stops at GRAYLISTED.
            blackListStatus.equals("yes", ignoreCase = true) ||
                    blackListStatus.equals("si", ignoreCase = true) -> IMEIStatus.BLACKLISTED

            else -> null
        }

        // A blank name, or "n/a" or "na" in any case, counts as an unrecognised IMEI. Then nothing
        // is stored or saved, and only the error is shown.
        if (modelName.isNotBlank() && modelName.lowercase() != "n/a" && modelName.lowercase() != "na") {
            // All lookup fields change in one copy, so observers never see a half-filled result.
            // imei is replaced by the deviceId that GSM returns.
            mutableState.update {
                it.copy(
                    imei = gsmResult.deviceId,
                    imeiVerified = true,
                    color = prologResponse?.color,
                    imeiStatus = imeiStatus,
                    imeiHistory = imeiHistory,
                    prologResponse = prologResponse,
                    memory = when {
                        // A memory of "unknown" in any case is stored as an empty string. A null
                        // memory stays null.
                        prologResponse?.memory?.lowercase() == "unknown" -> ""
                        else -> prologResponse?.memory
                    },
                    brand = gsmResult.brandName,
                    model = modelName,
                    modelNumber = modelNumber,
                    loading = false
                )
            }

            // This reads the state written just above. Any status other than CLEAN, including
            // GRAYLISTED and null, shows the blacklisted message.
            if (state.value.imeiStatus != IMEIStatus.CLEAN) {
                mutableState.update { it.copy(msgError = MR.strings.imei_is_blacklisted.localized()) }
            }
            // The state is read inside the new coroutine, after the update above. A null status is
            // sent as "-", and the repository's return value is not used.
            screenModelScope.launchDefault {
                val current = state.value
                tradeInsRepository.updateBuyBackTestImei(
                    buyBackUuid = current.buybackUuid,
                    imeiHistory = current.imeiHistory,
                    imeiStatus = current.imeiStatus?.name ?: "-",
                    prologResponse = current.prologResponse,
                    screenName = "",
                    tradeInItemId = null,
                    itemUpdate = null
                )
            }
        } else {
            // Loading and the error message are set in two separate updates, so an observer can
            // briefly see loading off with no message.
            mutableState.update { it.copy(loading = false) }
            mutableState.update { it.copy(msgError = MR.strings.wrong_imei_number.localized()) }
        }
    }

    /**
     * The branch order sets the priority. Power off wins no matter what broken says, then broken,
     * then working. Example: powerOn=true with broken=true gives the cracked price, and
     * powerOn=null with broken=false gives null.
     */
    private fun getPricing() {
        screenModelScope.launchDefault {
            val pricing = when {
                state.value.devicePowerOn == false -> {
                    tradeInsRepository.getNotWorkingMovilBakPrice(
                        model = state.value.model.orEmpty(),
                        memory = when {
                            // A memory of "unknown" in any case is sent as an empty string, and a
                            // null memory is sent as "" through orEmpty.
                            state.value.memory?.lowercase() == "unknown" -> ""
                            else -> state.value.memory.orEmpty()
                        }
                    )
                }

                state.value.deviceBroken == true -> {
                    tradeInsRepository.getCrackedMovilBakPrice(
                        model = state.value.model.orEmpty(),
                        memory = when {
                            state.value.memory?.lowercase() == "unknown" -> ""
                            else -> state.value.memory.orEmpty()
                        }
                    )
                }

                state.value.devicePowerOn == true -> {
                    tradeInsRepository.getWorkingMovilBakPrice(
                        model = state.value.model.orEmpty(),
                        memory = when {
                            state.value.memory?.lowercase() == "unknown" -> ""
                            else -> state.value.memory.orEmpty()
                        }
                    )
                }

                else -> null
            }

            when {
                // The failure flag is set only when both questions are answered and no price came
                // back. Example: powerOn=false with broken=null still fetches the not-working
                // price and sets offer without the flag.
                state.value.devicePowerOn != null && state.value.deviceBroken != null && pricing == null -> {
                    mutableState.update { it.copy(offer = null, getPricingFailed = true) }
                }

                else -> {
                    // This branch also covers the case where pricing is null because a question is
                    // unanswered. Then offer becomes null and getPricingFailed is cleared.
                    mutableState.update { it.copy(offer = pricing?.toFloat(), getPricingFailed = false) }
                }
            }
        }
    }

    /**
     * Editing the IMEI clears any error shown from an earlier run.
     */
    fun onChangeImei(imei: String) {
        mutableState.update { it.copy(imei = imei, msgError = null) }
    }

    /**
     * Every toggle starts its own pricing request with the flags as they are at that moment.
     */
    fun onChangeDevicePowerOn(value: Boolean) {
        mutableState.update { it.copy(devicePowerOn = value) }
        getPricing()
    }

    /**
     * The same pricing logic runs as for power-on, and the broken flag only decides the price when
     * the device is not powered off.
     */
    fun onChangeDeviceBroken(value: Boolean) {
        mutableState.update { it.copy(deviceBroken = value) }
        getPricing()
    }

    /**
     * The credit form is reset to the same defaults State starts with, including the USD currency
     * and rate.
     */
    fun onCloseCreditsModal() {
        mutableState.update {
            it.copy(
                modal = null,
                diagnosticCredits = "",
                creditValue = DiagnosticCreditsCurrency.getCurrencyValue(DiagnosticCreditsCurrency.USD),
                validCredits = true,
                totalCreditsValue = "USD 0.00",
                diagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
                allowSubmitCredits = false
            )
        }
    }

    /**
     * On valid input the success dialog is shown before the request is launched. On invalid input
     * only validCredits turns false and the dialog stays open.
     */
    fun onRequestCredits() {
        when {
            areCreditsValid() -> {
                mutableState.update { it.copy(modal = Dialog.AdCoinsSucceedSubmit) }
                screenModelScope.launchDefault {
                    // The full name joins first and last name with one space. The credit amount
                    // and total are sent as the display strings held in state.
                    tradeInsRepository.requestAdCentralCredits(
                        info = DiagnosticRequestCreditsInfo(
                            userId = state.value.user.id,
                            storeId = state.value.store.verifiedId(),
                            organizationId = state.value.store.organizationId,
                            userFullName = state.value.user.firstName + " " + state.value.user.lastName,
                            userEmail = state.value.user.email,
                            storeEmail = state.value.store.email,
                            diagnosticCredits = state.value.diagnosticCredits,
                            totalCreditsValue = state.value.totalCreditsValue,
                            storeName = state.value.store.name
                        )
                    )
                }
            }

            else -> {
                mutableState.update { it.copy(validCredits = false) }
            }
        }
    }

    /**
     * Example: "100" gives a total of 100 × creditValue rounded to two decimals, and 100 / 2 = 50,
     * shown as " 50 Trade-Ins". Empty or non-numeric input clears the field and disables submit,
     * but leaves validCredits as it was.
     */
    fun onCreditsChange(value: String) {
        val credits = value.toIntOrNull()
        // The prefix is the currency name followed by a space, for example "USD ", matching the
        // default "USD 0.00".
        val currencyPrefix = "${DiagnosticCreditsCurrency.getCurrencyName(state.value.diagnosticCreditsCurrency)} "
        mutableState.update {
            when {
                credits != null && value.isNotEmpty() -> {
                    val totalValue = credits * state.value.creditValue
                    // This multiplies by 100, rounds, and divides by 100, keeping two decimals.
                    // roundToInt sends ties toward positive infinity. The result is a Double, so
                    // its text follows Double.toString, for example 12.5.
                    val totalValueRounded = (totalValue * 100.0).roundToInt() / 100.0
                    val tradeInsConversion = when (credits) {
                        0 -> "0"
                        else -> {
                            // This is integer division and truncates, so "101" credits also gives
                            // 50 trade-ins.
                            val tradeIns = credits.div(state.value.tradeInCost)
                            tradeIns.toDouble().roundToInt().toString()
                        }
                    }
                    it.copy(
                        adCoinsToTradeIns = " $tradeInsConversion Trade-Ins",
                        diagnosticCredits = value,
                        validCredits = true,
                        totalCreditsValue = "${currencyPrefix}$totalValueRounded",
                        allowSubmitCredits = true
                    )
                }

                else -> {
                    it.copy(
                        adCoinsToTradeIns = " 0 Trade-Ins",
                        diagnosticCredits = "",
                        totalCreditsValue = "${currencyPrefix}0.00",
                        allowSubmitCredits = false
                    )
                }
            }
        }
    }

    /**
     * true opens the credits dialog. false closes whatever dialog is open.
     */
    fun onCreditsClick(open: Boolean) {
        mutableState.update { it.copy(modal = if (open) Dialog.Credits else null) }
    }

    /**
     * Any open dialog closes, and the credit form fields keep their values.
     */
    fun onCancel() {
        mutableState.update { it.copy(modal = null) }
    }

    /**
     * Nothing happens while a run is loading. The IMEI must be non-null and at least 15 characters
     * long, and shorter input is ignored without any change to state.
     */
    fun onRunImei() {
        screenModelScope.launchDefault {
            if (!state.value.loading) {
                if (state.value.imei != null && state.value.imei!!.length >= 15) {
                    // loading is set before the network call so that repeat taps return at the
                    // check above.
                    mutableState.update { it.copy(loading = true) }
                    val result = tradeInsRepository.getDeviceGsmData(
                        imeiId = state.value.imei!!,
                        organizationId = state.value.store.verifiedId()
                    )
                    // The credit reload is launched whatever the lookup returned.
                    getAdCentralCredits()
                    if (result != null) {
                        // When coins are short, the NotEnoughAdCoins dialog opens and no lookup
                        // data is stored.
                        if (!result.enoughAdCoins) {
                            mutableState.update { it.copy(modal = Dialog.NotEnoughAdCoins, loading = false) }
                        } else {
                            getGSMImeiStatus(
                                gsmResult = result.gsmResult,
                                blackListStatus = result.gsmResult.blacklistStatus,
                                greyListStatus = result.gsmResult.greylistStatus,
                                imeiHistory = result.gsmResult.imeiHistory,
                                prologResponse = result.prologResult
                            )
                        }
                    } else {
                        // A null lookup gets the same wrong_imei_number message as an unrecognised
                        // model name.
                        mutableState.update { it.copy(loading = false) }
                        mutableState.update { it.copy(msgError = MR.strings.wrong_imei_number.localized()) }
                    }
                }
            }
        }
    }

    /**
     * State is copied once before launching, so edits made during the request do not change what
     * is sent. offer and imei must be non-null, because !! throws otherwise.
     */
    fun onContinue() {
        val current = state.value
        screenModelScope.launchDefault {
            // An unanswered power-on question is sent as false and an unanswered broken question
            // as true. A null status is sent as "-".
            val response = tradeInsRepository.updateBuyBackTestItemsImei(
                current.buybackUuid,
                current.offer!!,
                current.imei!!,
                current.brand.orEmpty(),
                current.model.orEmpty(),
                DeviceTypes.SMARTPHONE.value,
                imei = current.imei,
                color = current.color.orEmpty(),
                imeiHistory = current.imeiHistory,
                imeiStatus = current.imeiStatus?.name ?: "-",
                devicePowerOn = current.devicePowerOn
                    ?: false,
                deviceBroken = current.deviceBroken
                    ?: true,
                prologResponse = current.prologResponse
            )
            // A null response adds an error notification. OnContinue is emitted in both cases
            // after it.
            if (response == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.failed_update_tradein.localized(),
                        NotificationType.ERROR
                    )
                )
            }
            eventsMutableFlow.emit(Events.OnContinue)
        }
    }

    /**
     * emit suspends, so it must be called inside a coroutine.
     */
    fun onGotIt() {
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(Events.OnGotIt)
        }
    }
}
