/*
 * Holds the screen state for browsing customers, device models and trade-in quotes, built on
 * Voyager's StateScreenModel. The model seeds a single immutable State, which starts in loading
 * mode with empty lists, zero counts and nothing selected. The four database objects are passed in
 * through the constructor and kept as private fields. Customers, trade-in quotes and device models
 * each get their own limit and offset pair, all starting at page size 10 and offset 0. Any later
 * change replaces the whole State rather than mutating fields.
 */
package com.ralrovio.tradeins.quotes

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.device.DeviceModel
import com.adcentral.client.model.device.DeviceModelCapacity
import com.adcentral.client.model.tradeins.TradeinQuote
import com.ralrovio.checkin.model.TableColumn
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import kotlin.uuid.ExperimentalUuidApi

/**
 * The initial state is passed to the StateScreenModel superclass, so it is the first value
 * observers see. Starting values worth knowing: loading is true, credit submission is allowed,
 * credits are marked valid, creditValue is 1.0 and the currency is ADC. The three credit amount
 * fields start as the string "0", while actualDiagnosticCredits and tradeInCost start as the
 * integer 0. Six table columns pair a display label with a data key; for example, "Created at"
 * reads the "operation_date" field.
 */
@OptIn(ExperimentalUuidApi::class)
class BuyBackQuotesScreenModel(
    private val customerDB: CustomerDB,
    private val deviceModelDB: DeviceModelDB,
    private val tradeinQuoteDB: TradeinQuoteDB,
    private val deviceModelCapacityDB: DeviceModelCapacityDB,
) : StateScreenModel<BuyBackQuotesScreenModel.State>(
    initialState = State(
        loading = true,
        user = User(),
        store = Store(),
        organization = Organization(),
        actualDiagnosticCredits = 0,
        showCreditsModal = false,
        adCoinsToTradeIns = "0",
        diagnosticCredits = "0",
        creditValue = 1.0,
        validCredits = true,
        diagnosticCreditsCurrency = DiagnosticCreditsCurrency.ADC,
        tradeInCost = 0,
        allowSubmitCredits = true,
        totalCreditsValue = "0",
        showSucceedSubmit = false,
        customerInput = "",
        customerLimit = 10,
        customerOffset = 0,
        totalCustomers = 0,
        customers = emptyList(),
        selectedCustomer = null,
        deviceModels = emptyList(),
        deviceModelCapacities = emptyList(),
        selectedDeviceModel = null,
        selectedDeviceCapacity = null,
        selectedDeviceCarrierMode = null,
        estimatedPrice = 0,
        initialSms = "",
        replacedInitialSms = "",
        retargetSms = "",
        replacedRetargetSms = "",
        customKeys = emptyList(),
        queryTradeinQuotes = "",
        tradeinQuotes = emptyList(),
        columns = listOf(
            TableColumn(
                label = "Abandoned/FTE",
                key = "abandoned_cart_first_text_message",
            ),
            TableColumn(
                label = "Abandoned/Retarget",
                key = "abandoned_cart_retargeting_text_message",
            ),
            TableColumn(
                label = "Manufacturer",
                key = "manufacturer"
            ),
            TableColumn(
                label = "Model",
                key = "trade_in_product_main_stream_ad_product_number"
            ),
            TableColumn(
                label = "Store",
                key = "store_company"
            ),
            TableColumn(
                label = "Created at",
                key = "operation_date"
            )
        ),
        mainStreamOrganization = null,
        clearQuery = false,
        tradeinQuotesLimit = 10,
        tradeinQuotesOffset = 0,
        hasTradeinQuotes = false,
        selectedTradeinQuote = null,
        sendingQuote = false,
        showCapacityComponent = false,
        showCarrierComponent = false,
        modelLimit = 10,
        modelOffset = 0,
        invalidModels = emptyList(),
        queryModels = "",
        modelClearQuery = false,
        phoneNumberDuplicated = false,
        customerEmailDuplicated = false
    )
) {

    // State is an immutable data class, so updates are made with copy(). No parameter has a
    // default value, so any direct construction must supply every field, as the initial state
    // above does. The nullable fields (selected customer, model, capacity, carrier mode, quote and
    // mainStreamOrganization) use null to mean nothing is set. adCoinsToTradeIns,
    // diagnosticCredits and totalCreditsValue are kept as String, unlike the Int fields
    // actualDiagnosticCredits and tradeInCost. Each SMS template has a paired replaced-text field,
    // and customKeys is a list of strings held next to them.
    data class State @OptIn(ExperimentalUuidApi::class) constructor(
        val loading: Boolean,
        val user: User,
        val store: Store,
        val organization: Organization,
        val actualDiagnosticCredits: Int,
        val showCreditsModal: Boolean,
        val adCoinsToTradeIns: String,
        val diagnosticCredits: String,
        val creditValue: Double,
        val validCredits: Boolean,
        val totalCreditsValue: String,
        val diagnosticCreditsCurrency: DiagnosticCreditsCurrency,
        val tradeInCost: Int,
        val allowSubmitCredits: Boolean,
        val showSucceedSubmit: Boolean,
        val customerInput: String,
        val customerLimit: Int,
        val customerOffset: Int,
        val totalCustomers: Int,
        val customers: List<Customer>,
        val selectedCustomer: Customer?,
        val deviceModels: List<DeviceModel>,
        val selectedDeviceModel: DeviceModel?,
        val deviceModelCapacities: List<DeviceModelCapacity>,
        val selectedDeviceCapacity: DeviceModelCapacity?,
        val selectedDeviceCarrierMode: DeviceCarrierModes?,
        val estimatedPrice: Int,
        val initialSms: String,
        val replacedInitialSms: String,
        val retargetSms: String,
        val replacedRetargetSms: String,
        val customKeys: List<String>,
        val queryTradeinQuotes: String,
        val tradeinQuotes: List<TradeinQuote>,
        val columns: List<TableColumn>,
        val mainStreamOrganization: Int?,
        val clearQuery: Boolean,
        val tradeinQuotesLimit: Int,
        val tradeinQuotesOffset: Int,
        val hasTradeinQuotes: Boolean,
        val selectedTradeinQuote: TradeinQuote?,
        val sendingQuote: Boolean,
        val showCapacityComponent: Boolean,
        val showCarrierComponent: Boolean,
        val modelLimit: Int,
        val modelOffset: Int,
        val invalidModels: List<String>,
        val queryModels: String,
        val modelClearQuery: Boolean,
        val phoneNumberDuplicated: Boolean,
        val customerEmailDuplicated: Boolean
    )

}
