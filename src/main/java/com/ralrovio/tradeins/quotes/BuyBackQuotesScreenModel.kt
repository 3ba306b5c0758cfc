package com.ralrovio.tradeins.quotes

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.OrganizationTypes
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.device.DeviceModel
import com.adcentral.client.model.device.DeviceModelCapacity
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.client.model.tradein.TradeinQuoteStatuses
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.TradeinQuote
import com.adcentral.client.model.tradeins.TradeinStoreSettings
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.TableAlign
import com.ralrovio.checkin.model.TableColumn
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticRequestCreditsInfo
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse
import com.ralrovio.checkin.server.model.tradeins.SendQuoteRequest
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.logger.Logger
import java.awt.Desktop
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Only user, store and organization come from the constructor; every other field starts at its
 * State default, so the screen opens in the loading state with zero credits, empty lists and no
 * selections.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class BuyBackQuotesScreenModel(
    user: User,
    store: Store,
    organization: Organization,
    private val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository,
    private val deviceRepository: DeviceRepository,
    internal val customerRepository: CustomerRepository,
    private val initialQuoteUuid: String?
) : StateScreenModel<BuyBackQuotesScreenModel.State>(
    State(
        user = user,
        store = store,
        organization = organization,
        selectedQuoteUuid = initialQuoteUuid ?: ""
    )
) {

    /**
     * No replay or buffer is configured, so events emitted while nothing collects are dropped.
     * With no replay, an event emitted while nothing collects is dropped, and emit suspends until
     * current collectors receive it.
     */
    private val eventsMutableFlow: MutableSharedFlow<Events> = MutableSharedFlow()
    /**
     * This is a MutableSharedFlow with default settings: no replay and no buffer. An event emitted
     * while nothing is collecting is dropped, and a collector that starts later never sees it.
     */
    val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()

    /**
     * Serialises customer fetches, so a query typed while an earlier fetch runs waits instead of
     * overlapping it.
     */
    // Keeps customer loads from running concurrently.
    internal val customersMutex = Mutex()
    internal val tradeinQuotesMutex = Mutex()
    // Guards paging so only one model fetch runs at a time
    internal val modelMutex = Mutex()

    init {
        // Each watcher derives one flag from the state and only reacts when its inputs change
        screenModelScope.launchDefault {
            // The written flag is not among the mapped inputs, so this update does not retrigger
            // the watcher. showLoadingImagesWarning stays true until carrier scanning is available
            // and a manufacturer is picked.
            state
                .map { it.isScanCarrierAvailable && it.selectedDeviceManufacturer != null }
                .distinctUntilChanged()
                .mapLatest { ready ->
                    mutableState.update {
                        it.copy(
                            showLoadingImagesWarning = !ready
                        )
                    }
                }
                .collect()
        }

        screenModelScope.launchDefault {
            state
                .map { it.isLoadingImages || it.isUploadingImages }
                .distinctUntilChanged()
                .mapLatest { busy ->
                    mutableState.update {
                        it.copy(
                            showImagesHelp = !busy
                        )
                    }
                }
                .collect()
        }

        screenModelScope.launchDefault {
            // A buyOffer of 0.0 or below counts as missing, as does a null manufacturer or either
            // SMS text.
            state
                .map { it.selectedDeviceManufacturer == null || it.buyOffer <= 0.0 || it.initialSms == null || it.retargetSms == null }
                .distinctUntilChanged()
                .mapLatest { missing ->
                    mutableState.update {
                        it.copy(
                            showElementsMissing = missing
                        )
                    }
                }
                .collect()
        }

        screenModelScope.launchDefault {
            getAdCentralCredits()
            val mainstreamOrganizationId =
                if (state.value.organization.type == OrganizationTypes.STANDARD)
                    // If this returns null, the !! throws and the rest of this block does not run.
                    organizationRepository.getAdCentralOrganizationId()!!.toInt()
                else
                    state.value.organization.id
            // A store without a country is looked up as "US".
            val tradeinSettings = tradeInsRepository.getTradeInSettings(mainstreamOrganizationId, state.value.store.country?.code ?: "US")
            // A store with no saved settings gets a new settings object for its id, so the
            // defaults below have something to save into.
            val storeTradeinSettings =
                tradeInsRepository.getTradeinStoreSettings(state.value.store.id)
                    ?: TradeinStoreSettings(0, state.value.store.id)
            val mainStreamOrganization = organizationRepository.getAdCentralOrganizationId()?.toIntOrNull()

            // Store defaults are saved back when the store has no SMS text yet
            val initialSms = storeTradeinSettings.quotesInitialSms.takeUnless { it.isBlank() } ?: MR.strings.quote_initial_sms_message
                .localized(
                    Locale.getDefault(),
                    "@customer",
                    "@device",
                    "@storename",
                    "@offer",
                    "@storeaddress"
                )
                .also {
                    // Runs only when the store's initial text is blank. The placeholder tokens are
                    // passed as arguments, so the saved template keeps them for later
                    // substitution.
                    tradeInsRepository.createOrUpdateTradeinQuoteSettings(
                        storeTradeinSettings.copy(
                            quotesInitialSms = it,
                        )
                    )
                }

            val retargetSms = storeTradeinSettings.quotesRetargetSms.takeUnless { it.isBlank() } ?: MR.strings.quote_retarget_sms_message
                .localized(
                    Locale.getDefault(),
                    "@device",
                    "@storename",
                    "@storeaddress"
                )
                .also {
                    // Both saves copy the settings as first loaded, so this one repeats
                    // initialSms; otherwise it would write back a blank initial text over the
                    // default just saved.
                    tradeInsRepository.createOrUpdateTradeinQuoteSettings(
                        storeTradeinSettings.copy(
                            quotesInitialSms = initialSms,
                            quotesRetargetSms = it,
                        )
                    )
                }

            onInitialSmsChange(text = initialSms)

            onRetargetSmsChange(text = retargetSms)

            // loading is cleared only after the settings and both SMS texts are ready.
            mutableState.update {
                it.copy(
                    loading = false,
                    initialSms = initialSms,
                    retargetSms = retargetSms,
                    mainStreamOrganization = mainStreamOrganization,
                    showCarrierComponent = tradeinSettings?.showCarrierOptions ?: true,
                    tradeInCost = tradeinSettings?.tradeInCost ?: it.tradeInCost,
                )
            }
        }

        // The quote list, the customer list and the model list each load their first page here,
        // and again from the first page whenever their query changes.
        screenModelScope.launchDefault {
            state.queryTradeinQuotesFlow().distinctUntilChanged().collectLatest { reloadTradeinQuotes(it) }
        }

        screenModelScope.launchDefault {
            state.customerInputs().distinctUntilChanged().collectLatest { reloadCustomers(it) }
        }

        screenModelScope.launchDefault {
            // A model search or a picked model empties the list; the emptied list is then refilled
            // for the current query.
            QueryModelsFlow(
                state.distinctUntilChanged { old, new ->
                    old.queryModels == new.queryModels && old.deviceModels.isEmpty() == new.deviceModels.isEmpty()
                }.filter { it.deviceModels.isEmpty() }
            ).collectLatest { reloadDeviceModels(it) }
        }
    }

    companion object {
        private val logger = Logger(BuyBackQuotesScreenModel::class)
    }

    /**
     * Immutable snapshot of the screen. Default expressions run only when a field is omitted at
     * construction, and copy() passes every current value, so they run once, for the initial
     * State. The column labels are therefore localized once, and creditValue is fixed at the USD
     * rate until a later copy replaces it. The default text fields match the zero defaults ("USD
     * 0.00" for 0 credits). Customers, trade-in quotes and models each page with a limit of 20
     * from offset 0.
     * This is an immutable snapshot. Every change goes through copy() on mutableState, and every
     * field not passed in keeps its current value.
     */
    // Immutable snapshot of the whole screen; a StateScreenModel replaces it as a unit, so each
    // change is a copy of the current value. Null in a selected field means nothing is chosen yet.
    // Each limit and offset pair pages its own list, and the lists do not share an offset. The
    // initial and retarget texts are kept twice, once before and once after replacement, with
    // customKeys listing the keys.
    data class State(
        val loading: Boolean = true,
        val user: User,
        val store: Store,
        val organization: Organization,
        val actualDiagnosticCredits: Int = 0,
        val showCreditsModal: Boolean = false,
        val adCoinsToTradeIns: String = " 0 Trade-Ins",
        val diagnosticCredits: String = "",
        val creditValue: Double = DiagnosticCreditsCurrency.getCurrencyValue(DiagnosticCreditsCurrency.USD),
        val validCredits: Boolean = true,
        val totalCreditsValue: String = "USD 0.00",
        val diagnosticCreditsCurrency: DiagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
        val tradeInCost: Int = 2,
        val allowSubmitCredits: Boolean = false,
        val showSucceedSubmit: Boolean = false,
        val customerInput: String = "",
        val customerLimit: Int = 20,
        val customerOffset: Int = 0,
        val totalCustomers: Int = 0,
        val customers: List<Customer> = listOf(),
        val selectedCustomer: Customer? = null,
        val deviceModels: List<DeviceModel> = listOf(),
        val selectedDeviceModel: DeviceModel? = null,
        val deviceModelCapacities: List<DeviceModelCapacity> = listOf(),
        val selectedDeviceCapacity: DeviceModelCapacity? = null,
        val selectedDeviceCarrierMode: DeviceCarrierModes? = null,
        val estimatedPrice: Int = 0,
        val initialSms: String = "",
        val replacedInitialSms: String = "",
        val retargetSms: String = "",
        val replacedRetargetSms: String = "",
        val customKeys: List<String> = listOf(
            "@customer",
            "@device",
            "@offer",
            "@storename",
            "@storeaddress",
            "@storenumber"
        ),
        val queryTradeinQuotes: String = "",
        val tradeinQuotes: List<TradeinQuote> = listOf(),
        val columns: List<TableColumn> = listOf(
            TableColumn(MR.strings.customer.localized(), 170.dp),
            TableColumn(MR.strings.phone_number.localized(), 140.dp, TableAlign.CENTER),
            TableColumn(MR.strings.model.localized(), 170.dp, TableAlign.CENTER),
            TableColumn(MR.strings.created_on.localized(), 200.dp, TableAlign.CENTER),
            TableColumn(MR.strings.status.localized(), 150.dp, TableAlign.CENTER),
        ),
        val mainStreamOrganization: Int? = null,
        val clearQuery: Boolean = false,
        val tradeinQuotesLimit: Int = 20,
        val tradeinQuotesOffset: Int = 0,
        val hasTradeinQuotes: Boolean = false,
        val selectedTradeinQuote: TradeinQuote? = null,
        val sendingQuote: Boolean = false,
        val showCapacityComponent: Boolean = true,
        val showCarrierComponent: Boolean = true,
        val modelLimit: Int = 20,
        val modelOffset: Int = 0,
        val invalidModels: List<String> = emptyList(),
        val queryModels: String = "",
        val modelClearQuery: Boolean = false,
        val phoneNumberDuplicated: Boolean = false,
        val customerEmailDuplicated: Boolean = false,
        val selectedQuoteUuid: String = "",
        val isScanCarrierAvailable: Boolean = false,
        val selectedDeviceManufacturer: String? = null,
        val isLoadingImages: Boolean = false,
        val isUploadingImages: Boolean = false,
        val buyOffer: Double = 0.0,
        val showLoadingImagesWarning: Boolean = true,
        val showImagesHelp: Boolean = true,
        val showElementsMissing: Boolean = true,
    )

    sealed class Events {
        // type defaults to SUCCESS, so error and warning notifications must pass their type
        // explicitly.
        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS
        ) : Events()

        // This carries the BuyBack together with the device type and test type chosen for it, so
        // the trade-in is described by this one event.
        data class TradeInNow(
            val tradeIn: BuyBack,
            val deviceType: DeviceTypes,
            val testType: DeviceTestTypes
        ) : Events()
    }

    /**
     * This only changes visibility. Entered credits and totals stay as they are, unlike
     * onCloseCreditsModal, which also clears them.
     */
    fun onCreditsClick(open: Boolean) {
        // update may run its lambda more than once if another update races it, so the lambda must
        // only build a copy and have no side effects.
        mutableState.update {
            it.copy(showCreditsModal = open)
        }
    }

    // Credits must be a non-zero multiple of 50.
    private fun areCreditsValid(): Boolean {
        val credits = state.value.diagnosticCredits.toIntOrNull()
        // toIntOrNull gives null for empty text, non-digits or values outside Int range; the null
        // becomes -1 so the first check fails. A zero passes the modulo check and is then rejected
        // by the second check. For example, "150" passes, while "120", "0" and "" fail.
        return (credits?.let { it % 50 } ?: -1) == 0 && (credits ?: 0) != 0
    }

    /**
     * This resets the credit fields to the same values the State constructor uses as defaults, so
     * the modal reopens blank. Keep the two sets of values in step. actualDiagnosticCredits,
     * adCoinsToTradeIns and tradeInCost are left as they are.
     */
    fun onCloseCreditsModal() {
        mutableState.update {
            it.copy(
                showCreditsModal = false,
                diagnosticCredits = "",
                creditValue = DiagnosticCreditsCurrency.getCurrencyValue(DiagnosticCreditsCurrency.USD),
                validCredits = true,
                totalCreditsValue = "USD 0.00",
                diagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
                allowSubmitCredits = false,
                showSucceedSubmit = false
            )
        }
    }

    fun onRequestCredits() {
        if (areCreditsValid()) {
            mutableState.update {
                // The dialog is closed and the submitted notice set before the request starts, so
                // the UI updates at once.
                it.copy(showCreditsModal = false, showSucceedSubmit = true)
            }
            screenModelScope.launchDefault {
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
            // Invalid credits clear validCredits; onCreditsChange sets it to true whenever a
            // number is entered.
            mutableState.update {
                it.copy(validCredits = false)
            }
        }
    }

    fun onCreditsChange(value: String) {
        val intValue = value.toIntOrNull()
        val currencyName = DiagnosticCreditsCurrency.getCurrencyName(state.value.diagnosticCreditsCurrency)
        mutableState.update {
            // Non-numeric input clears the field and resets the totals to zero, with
            // allowSubmitCredits false.
            if (intValue != null && value.isNotEmpty()) {
                val totalCreditsValue = intValue * state.value.creditValue
                val tradeInsValue = if (intValue == 0) "0" else "${(intValue.toDouble() / state.value.tradeInCost).roundToInt()}"
                it.copy(
                    diagnosticCredits = value,
                    adCoinsToTradeIns = " $tradeInsValue Trade-Ins",
                    validCredits = true,
                    totalCreditsValue = "$currencyName ${(totalCreditsValue * 100.0).roundToInt() / 100.0}",
                    allowSubmitCredits = true
                )
            } else {
                it.copy(
                    diagnosticCredits = "",
                    adCoinsToTradeIns = " 0 Trade-Ins",
                    totalCreditsValue = "$currencyName 0.00",
                    allowSubmitCredits = false
                )
            }
        }
    }

    private fun getAdCentralCredits() {
        screenModelScope.launchDefault {
            when (
                val result = organizationRepository.findDiagnosticCredits(
                    verifiedStoreId = state.value.store.verifiedId(),
                    organizationId = state.value.store.organizationId
                )
            ) {
                is DiagnosticCreditsResponse.Success -> {
                    mutableState.update {
                        // Only success changes actualDiagnosticCredits; on error the previous value
                        // stays.
                        it.copy(actualDiagnosticCredits = result.diagnosticCredits)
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

    fun onSetCustomerQuery(value: String) {
        // A new query restarts the customer list from the first page
        mutableState.update {
            it.copy(customerInput = value, customerLimit = 20, customerOffset = 0, customers = emptyList())
        }
        screenModelScope.launchDefault {
            customersMutex.withLock {
                getCustomers()
            }
        }
    }

    internal suspend fun getTradeinQuotes() {
        state.value.run {
            // Search the store's tradein quotes across all statuses
            val quotes = tradeInsRepository.searchQuotes(
                organizationId = store.id,
                query = queryTradeinQuotes,
                statusIds = TradeinQuoteStatuses.entries, // Include all statuses
                limit = tradeinQuotesLimit,
                offset = tradeinQuotesOffset
            )

            // An empty page leaves the list, the loaded flag and the selection unchanged.
            if (quotes.isNotEmpty()) {
                mutableState.update { state ->
                    val updatedTradeinQuotes = (state.tradeinQuotes + quotes).distinct()
                    
                    // If we have a selected quote, keep it. Otherwise, check if we should select the initial one.
                    val selectedQuote = state.selectedTradeinQuote ?: run {
                        if (initialQuoteUuid != null) {
                            // Try to find the quote with the matching UUID (case-insensitive) in this page
                            quotes.firstOrNull { 
                                it.uuid.equals(initialQuoteUuid, ignoreCase = true) 
                            }
                        } else {
                            null
                        }
                    }
                    
                    state.copy(
                        tradeinQuotes = updatedTradeinQuotes,
                        hasTradeinQuotes = true,
                        selectedTradeinQuote = selectedQuote
                    )
                }
            }
        }
    }

    internal suspend fun getDeviceModels() {
        state.value.run {
            val organizationId = when {
                // STANDARD organizations use the AdCentral organization's settings and catalog.
                // The !! throws if that id is null.
                state.value.organization.type == OrganizationTypes.STANDARD -> {
                    organizationRepository.getAdCentralOrganizationId()!!.toInt()
                }

                else -> state.value.organization.id
            }

            // Missing settings fall back to AUTOMATED_IOS, and a store without a country falls
            // back to "US".
            val tradeinMode = tradeInsRepository.getTradeInSettings(
                organizationId = organizationId,
                country = state.value.store.country?.code ?: "US",
            )?.tradeinMode ?: TradeinModes.AUTOMATED_IOS

            val models = deviceRepository.getSmartphoneModels(
                query = queryModels,
                offset = modelOffset,
                limit = modelLimit,
                countryCode = state.value.store.country?.code ?: "US",
                organizationId = organizationId,
                tradeinMode = tradeinMode,
            ).filter { it.name !in invalidModels }
            // The page is filtered after fetching, so it can hold fewer than modelLimit models. If
            // every model is filtered out, the list stays unchanged.
            if (models.isNotEmpty()) {
                mutableState.update { state ->
                    state.copy(
                        deviceModels = (state.deviceModels + models).distinct()
                    )
                }
            }
        }
    }

    internal suspend fun getCustomers() {
        state.value.let { state ->
            val query = state.customerInput.trim()
            val response = organizationRepository.getCustomers(
                organizationId = state.store.id,
                query = query,
                limit = state.customerLimit,
                offset = state.customerOffset
            )
            if (response.rows.isNotEmpty()) {
                mutableState.update { state ->
                    state.copy(
                        customers = (state.customers + response.rows).distinct()
                    )
                }
            }
            // The total is set even for an empty page, so a search with no matches reports its
            // count.
            mutableState.update { state ->
                state.copy(
                    totalCustomers = response.totalCount
                )
            }
        }
    }

    fun onFetchTradeinQuotes() {
        screenModelScope.launchDefault {
            // Skip when a fetch is already running
            if (tradeinQuotesMutex.tryLock()) {
                try {
                    // Capturing the offset first lets the fetch below read the already-advanced
                    // value. With offset 0 and limit 20, this call stores 20 and requests quotes
                    // starting at 20.
                    val offset = state.value.tradeinQuotesOffset
                    mutableState.update {
                        it.copy(
                            tradeinQuotesOffset = (offset + state.value.tradeinQuotesLimit)
                        )
                    }
                    getTradeinQuotes()
                } finally {
                    tradeinQuotesMutex.unlock()
                }
            }
        }
    }

    fun onFetchCustomers() {
        screenModelScope.launchDefault {
            // A second fetch waits for the running one to finish instead of being skipped, so
            // loads run one after another.
            // Each one asks for the page after the last one asked.
            customersMutex.withLock {
                mutableState.update { it.copy(customerOffset = it.customerOffset + it.customerLimit) }
                getCustomers()
            }
        }
    }

    /**
     * Passing null clears the selection.
     */
    fun onSelectCustomer(customer: Customer?) = mutableState.update {
        it.copy(selectedCustomer = customer)
    }

    fun onSaveCustomer(customer: Customer) {
        screenModelScope.launchDefault {
            val phoneNumberExists =
                exisitingPhoneNumber(customer.phoneCode, customer.phoneNumber)

            val emailExists = existsCustomerEmail(customer.email)

            // A match on either phone or email stops the save, and nothing is sent to the
            // repository.
            if (phoneNumberExists || emailExists) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.something_went_wrong_oops.localized(),
                        type = NotificationType.ERROR
                    )
                )
                return@launchDefault
            }

            // A null result leaves the current selection unchanged and emits no event.
            organizationRepository.createCustomer(customer = customer)?.let { createdCustomer ->
                mutableState.update {
                    it.copy(selectedCustomer = createdCustomer)
                }
            }
        }
    }

    fun onEditCustomer(customer: Customer) {
        screenModelScope.launchDefault {
            val phoneNumberExists =
                exisitingPhoneNumber(customer.phoneCode, customer.phoneNumber)

            val emailExists = existsCustomerEmail(customer.email)

            if (phoneNumberExists || emailExists) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.something_went_wrong_oops.localized(),
                        type = NotificationType.ERROR
                    )
                )
                return@launchDefault
            }

            organizationRepository.updateCustomer(customer = customer)?.let { updatedCustomer ->
                mutableState.update {
                    it.copy(selectedCustomer = updatedCustomer)
                }
            }
        }
    }

    fun onEditSelectedCustomer(customer: Customer) {
        screenModelScope.launchDefault {
            // Unlike the other edits, this runs no phone or email check and changes only the
            // selected quote's customer, not state.selectedCustomer.
            organizationRepository.updateCustomer(customer = customer)?.let { updatedCustomer ->
                mutableState.update {
                    val quote = state.value.selectedTradeinQuote
                    // If no quote is selected, selectedTradeinQuote stays null.
                    it.copy(
                        selectedTradeinQuote = quote?.copy(customer = updatedCustomer),
                    )
                }
            }
        }
    }

    /**
     * Pulls the device capacities for the given Model ID
     *
     * @param modelId The ID of the device model
     */
    private fun getDeviceModelCapacities(modelId: Int) {
        launchDefault(screenModelScope) {
            // The organization sent is the own ID for enterprise organizations, otherwise the
            // mainstream organization, or 0 when none is set. Sorting by capacity ascending makes
            // the last entry the largest.
            val capacitiesWithPricing = tradeInsRepository.getDeviceModelCapacitiesWithPricing(
                deviceModelId = modelId,
                organizationId = if (state.value.organization.type == OrganizationTypes.ENTERPRISE) state.value.organization.id else state.value.mainStreamOrganization ?: 0
            ).sortedBy { it.capacity }

            // Zero capacities are left out of the choices and duplicates are dropped. For example,
            // [0, 128, 256, 256] becomes [128, 256].
            val capacitiesAvailable = capacitiesWithPricing.filter { it.capacity != 0 }.distinct()
            val capacityAvailable = capacitiesWithPricing.any {it.capacity != 0 }

            // The selection defaults to the largest capacity from the unfiltered list, so it is a
            // zero-capacity entry only when every entry is zero.
            mutableState.update { state ->
                state.copy(
                    deviceModelCapacities = capacitiesAvailable,
                    selectedDeviceCapacity = capacitiesWithPricing.lastOrNull(),
                    showCapacityComponent = capacityAvailable
                )
            }
            // The estimate waits for the default capacity, so it prices the capacity shown.
            handleEstimatedPrice()
        }
    }

    /**
     * Sets the selected device model and clears the selected capacity
     *
     * @param deviceModel DeviceModel representation for the selected device model
     */
    fun onSelectDeviceModel(deviceModel: DeviceModel) {
        mutableState.update { state ->
            state.copy(
                selectedDeviceModel = deviceModel,
                selectedDeviceCapacity = null
            )
        }

        // The estimate runs once the capacities are loaded and the default capacity is set.
        getDeviceModelCapacities(deviceModel.id)
        onSearchModels("")
    }

    /**
     * Updates the state for a new capacity selection
     *
     * @param deviceModelCapacity DeviceModelCapacity representation for the selected capacity
     */
    fun onSelectCapacity(deviceModelCapacity: DeviceModelCapacity) {
        mutableState.update { state ->
            state.copy(
                selectedDeviceCapacity = deviceModelCapacity
            )
        }

        handleEstimatedPrice()
    }

    /**
     * Updates the state for a new carrier status selection
     *
     * @param carrierStatus DeviceCarrierModes representation for the selected carrier status
     */
    fun onSelectCarrierStatus(carrierStatus: DeviceCarrierModes) {
        mutableState.update { state ->
            state.copy(
                selectedDeviceCarrierMode = carrierStatus
            )
        }

        handleEstimatedPrice()
    }

    /**
     * Updates the estimated price from the top trade-in pricing
     */
    private fun handleEstimatedPrice() {
        launchDefault(screenModelScope) {
            // The estimate is 0 when no model is selected or no pricing comes back. The public
            // price is truncated to a whole number, so 450.99 becomes 450.
            val estimatedPrice = if (state.value.selectedDeviceModel != null) {
                // When the store has no country, "US" is sent.
                tradeInsRepository.getTradeinTopPricing(
                    countryCode = state.value.store.country?.code ?: "US",
                    organizationId = if (state.value.organization.type == OrganizationTypes.ENTERPRISE) state.value.organization.id else state.value.mainStreamOrganization ?: 0,
                    deviceModelId = state.value.selectedDeviceModel!!.id,
                    deviceCarrierMode = state.value.selectedDeviceCarrierMode,
                    deviceModelCapacityId = state.value.selectedDeviceCapacity?.id
                )?.publicPrice?.toInt() ?: 0
            } else 0

            mutableState.update { state ->
                state.copy(
                    estimatedPrice = estimatedPrice
                )
            }
        }
    }

    /**
     * Updates the initial sms state WITH custom keys replaced
     *
     * @param text String representation for the initial sms content
     */
    fun onInitialSmsChange(text: String) {
        val newTxt = mutableStateOf(text)

        // Keys are replaced in the order of customKeys, each at every occurrence and with a fixed
        // sample value. Keys not listed below stay as typed.
        state.value.customKeys.forEach { key ->
            when(key) {
                "@customer" -> newTxt.value = newTxt.value.replace(key, "Sam")
                "@storename" -> newTxt.value = newTxt.value.replace(key, "Sample Device Shop")
                "@storeaddress" -> newTxt.value = newTxt.value.replace(key, "600 Pennsylvania Avenue, Washington, DC 20500")
                "@storenumber" -> newTxt.value = newTxt.value.replace(key, "555-555-0100")
                "@device" -> newTxt.value = newTxt.value.replace(key, "iPhone 15 Pro Max")
                "@offer" -> newTxt.value = newTxt.value.replace(key, "$450")
            }
        }

        // The unreplaced text is kept so later edits start from what was typed, not from the
        // preview.
        mutableState.update { state ->
            state.copy(
                initialSms = text,
                replacedInitialSms = newTxt.value
            )
        }
    }

    /**
     * Updates the retarget sms state WITH custom keys replaced
     *
     * @param text String representation for the retarget sms content
     */
    fun onRetargetSmsChange(text: String) {
        val newTxt = mutableStateOf(text)

        // This follows the same replacement rules as the initial SMS.
        state.value.customKeys.forEach { key ->
            when(key) {
                "@customer" -> newTxt.value = newTxt.value.replace(key, "Sam")
                "@storename" -> newTxt.value = newTxt.value.replace(key, "Sample Device Shop")
                "@storeaddress" -> newTxt.value = newTxt.value.replace(key, "600 Pennsylvania Avenue, Washington, DC 20500")
                "@storenumber" -> newTxt.value = newTxt.value.replace(key, "555-555-0100")
                "@device" -> newTxt.value = newTxt.value.replace(key, "iPhone 15 Pro Max")
                "@offer" -> newTxt.value = newTxt.value.replace(key, "$450")
            }
        }

        mutableState.update { state ->
            state.copy(
                retargetSms = text,
                replacedRetargetSms = newTxt.value
            )
        }
    }

    fun onSaveSmsSettings() {
        launchDefault(screenModelScope) {
            // No stored settings for this store gives a new record with id 0. The copy below
            // overwrites both SMS fields either way.
            val tradeinStoreSettings = tradeInsRepository.getTradeinStoreSettings(
                state.value.store.id
            ) ?: TradeinStoreSettings(
                id = 0,
                storeId = state.value.store.id,
                quotesInitialSms = state.value.initialSms,
                quotesRetargetSms = state.value.retargetSms,
            )

            // copy keeps the existing id and storeId and takes only the two SMS texts from the
            // form.
            tradeInsRepository.createOrUpdateTradeinQuoteSettings(
                tradeinStoreSettings.copy(
                    quotesInitialSms = state.value.initialSms,
                    quotesRetargetSms = state.value.retargetSms,
                )
            )

            eventsMutableFlow.emit(Events.Notification(MR.strings.your_settings_were_updated.localized() + " \uD83C\uDF89", MR.strings.your_changes_were_successfully_saved.localized(), NotificationType.SUCCESS))
        }
    }

    fun sendQuote() {
        launchDefault(screenModelScope) {
            try {
                mutableState.update { it.copy(sendingQuote = true) }
                // Snapshot taken after sendingQuote is set, so the request is built from one
                // consistent state.
                val tmpState = state.value

                // A hidden carrier picker always sends UNLOCKED. Otherwise the user's choice is
                // required, and null skips the send.
                val deviceCarrierMode =
                    if (!state.value.showCarrierComponent) DeviceCarrierModes.UNLOCKED else tmpState.selectedDeviceCarrierMode

                val selectedCustomer = tmpState.selectedCustomer
                val selectedDeviceModel = tmpState.selectedDeviceModel
                val selectedDeviceCapacity = tmpState.selectedDeviceCapacity
                // If any required field is still null, nothing is sent and no notification is
                // emitted, but sendingQuote is still reset below.
                if (selectedCustomer != null && selectedDeviceModel != null && selectedDeviceCapacity != null && deviceCarrierMode != null) {
                    val result = tradeInsRepository.sendQuote(
                        SendQuoteRequest(
                            storeId = tmpState.store.id,
                            customerId = selectedCustomer.id,
                            deviceModelId = selectedDeviceModel.id,
                            deviceModelCapacityId = selectedDeviceCapacity.id,
                            carrier = deviceCarrierMode,
                            estimatedPrice = tmpState.estimatedPrice,
                            status = TradeinQuoteStatuses.INITIAL
                        )
                    )
                    // A null result is treated as a failed send and reported as an error with an
                    // empty description.
                    if (result != null) {
                        eventsMutableFlow.emit(Events.Notification(MR.strings.new_quote_was_sent.localized() + " \uD83C\uDF89", MR.strings.your_lead_was_successfully_saved.localized(), NotificationType.SUCCESS))
                        // Clear the form and reload the quote list from the first page
                        mutableState.update {
                            it.copy(
                                customerInput = "",
                                customers = emptyList(),
                                customerOffset = 0,
                                selectedCustomer = null,
                                selectedDeviceModel = null,
                                selectedDeviceCapacity = null,
                                selectedDeviceCarrierMode = null,
                                estimatedPrice = 0,
                                tradeinQuotes = emptyList(),
                                tradeinQuotesLimit = 20,
                                tradeinQuotesOffset = 0
                            )
                        }
                        getTradeinQuotes()
                    } else {
                        eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), "", NotificationType.ERROR))
                    }
                }
                mutableState.update {
                    it.copy(sendingQuote = false)
                }
            }
            catch (e: Exception) {
                // Any exception must also clear sendingQuote, or the form stays in its sending state.
                mutableState.update {
                    it.copy(sendingQuote = false)
                }
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        "",
                        NotificationType.ERROR
                    )
                )
            }
        }
    }

    fun onSearch(query: String) {
        // A new query invalidates loaded pages. The list is emptied, hasTradeinQuotes cleared and
        // paging reset to offset 0 with 20 per page.
        mutableState.update {
            it.copy(
                queryTradeinQuotes = query,
                tradeinQuotes = emptyList(),
                hasTradeinQuotes = false,
                tradeinQuotesLimit = 20,
                tradeinQuotesOffset = 0
            )
        }
    }


    /**
     * Passing null clears the selected quote.
     */
    fun onTradeinQuoteDetails(tradeinQuote: TradeinQuote?) {
        mutableState.update {
            it.copy(selectedTradeinQuote = tradeinQuote)
        }
    }

    fun onTradeinNow(quote: TradeinQuote) {
        screenModelScope.launchDefault {
            val buyBack = tradeInsRepository
                .createEmptyBuyback(state.value.store.id)
            // A failed creation only raises an error notification.
            if (buyBack == null) {
                val title = MR.strings
                    .unexpected_error

                val message = MR.strings
                    .something_went_wrong_oops
                eventsMutableFlow.emit(
                    Events.Notification(
                        title.localized(),
                        message.localized(),
                        NotificationType.ERROR,
                    )
                )
            } else {
                tradeInsRepository.updateBuyBackCustomer(buyBack.uuid, quote.customerId)
                // If the model or its brand is not found, no event is emitted, though the buyback
                // was already created and given the customer.
                deviceRepository.getDeviceModel(quote.deviceModelId)?.let { deviceModel ->
                    deviceRepository.getDeviceBrand(deviceModel.brandId)?.let { brand ->
                        val type = deviceModel.type
                        val testType = when {
                            // Locale.ROOT keeps the lowercase match independent of the device
                            // locale; every other brand maps to ANDROID.
                            brand.name.lowercase(Locale.ROOT) == "apple" -> DeviceTestTypes.IOS

                            else -> DeviceTestTypes.ANDROID
                        }

                        eventsMutableFlow.emit(
                            Events.TradeInNow(
                                buyBack, type, testType
                            )
                        )
                    }
                }

            }
        }
    }

    fun openQuotesTutorial() {
        screenModelScope.launchDefault {
            runQuotesTutorial()
        }
    }

    /**
     * Opens the tutorial video through the desktop's browser where there is one; elsewhere
     * nothing happens.
     */
    private fun runQuotesTutorial() {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            openQuotesTutorialVideo()
        }
    }


    fun onFetchMoreModels() {
        screenModelScope.launchDefault {
            // Skip the request if a fetch is already in progress
            if (modelMutex.tryLock()) {
                try {
                    // Offset becomes the number of models already loaded, so the next page starts
                    // after them; with 40 loaded, the fetch asks from offset 40.
                    mutableState.update {
                        it.copy(
                            modelOffset = state.value.deviceModels.size
                        )
                    }
                    getDeviceModels()
                } finally {
                    // Unlocking in finally keeps a failed fetch from leaving the mutex held, which
                    // would block all later paging.
                    modelMutex.unlock()
                }
            }
        }
    }

    /**
     * Clears loaded models and paging back to the first page; the model watcher started in init
     * then fetches the first page for the query.
     */
    fun onSearchModels(query: String) {
        mutableState.update {
            it.copy(
                deviceModels = emptyList(),
                modelLimit = 20,
                modelOffset = 0,
                queryModels = query
            )
        }
    }

    suspend fun exisitingPhoneNumber(
        phoneCode: String,
        phoneNumber: String,
    ): Boolean = coroutineScope {
        // The selected customer's own number is not a duplicate; with no selected customer this is
        // false and the repository decides.
        val isOnSelectedCustomer = state.value.selectedCustomer?.let { 
            it.phoneCode == phoneCode && it.phoneNumber == phoneNumber  
        } ?: false 
        val duplicated = if (isOnSelectedCustomer) {
            false
        } else {
            customerRepository.existsCustomerPhoneNumber(
                store = state.value.store.id,
                phoneCode = phoneCode,
                phone = phoneNumber
            )
        }

        mutableState.update {
            it.copy(
                phoneNumberDuplicated = duplicated
            )
        }

        duplicated
    }

    suspend fun existsCustomerEmail(email: String?): Boolean = coroutineScope {
        val isOnSelectedCustomer = state.value.selectedCustomer?.let {
            it.email == email
        } ?: false
        // A null or blank email never counts as duplicated and skips the repository call.
        val duplicated = if (email.isNullOrBlank() || isOnSelectedCustomer) {
            false
        } else {
            customerRepository.existsCustomerEmail(state.value.store.id, email)
        }

        mutableState.update {
            it.copy(
                customerEmailDuplicated = duplicated
            )
        }

        duplicated
    }

    fun resetInfoDuplicated() {
        mutableState.update {
            it.copy(
                phoneNumberDuplicated = false,
                customerEmailDuplicated = false
            )
        }
    }
}
