/*
 * Holds the state of a buy-back quotes screen as one immutable State snapshot inside a Voyager
 * StateScreenModel, seeded with the user, store and organization passed to the constructor. Each
 * change copies the current State inside mutableState.update, so observers always see a whole
 * snapshot. The credit methods shown toggle a credits modal and, on close, put every credit-entry
 * field back to its constructor default. areCreditsValid reads the diagnosticCredits text from the
 * current state. eventsFlow is exposed for one-off Events that do not belong in State.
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
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.TradeinQuote
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.TableColumn
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.update

/**
 * The constructor arguments are used only to build the first State. Later changes to user, store
 * or organization have to go through a State copy.
 */
class BuyBackQuotesScreenModel(
    user: User,
    store: Store,
    organization: Organization
) : StateScreenModel<BuyBackQuotesScreenModel.State>(
    BuyBackQuotesScreenModel.State(user = user, store = store, organization = organization)
) {
    companion object {}

    /**
     * Most fields have defaults, so only user, store and organization must be given. The credit
     * defaults here are USD, "USD 0.00", empty input and validCredits true. These are the values
     * onCloseCreditsModal restores, so a change to one should be matched in the other. The columns
     * list fixes the table's column order, which does not follow the id values: the ids run 1, 2,
     * 3, 4, 5, 14, 15 and so on.
     */
    data class State(
        val loading: Boolean = false,
        val user: User,
        val store: Store,
        val organization: Organization,
        val actualDiagnosticCredits: Int = 0,
        val showCreditsModal: Boolean = false,
        val adCoinsToTradeIns: String = "",
        val diagnosticCredits: String = "",
        val creditValue: Double = DiagnosticCreditsCurrency.getCurrencyValue(DiagnosticCreditsCurrency.USD),
        val validCredits: Boolean = true,
        val totalCreditsValue: String = "USD 0.00",
        val diagnosticCreditsCurrency: DiagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
        val tradeInCost: Int = 0,
        val allowSubmitCredits: Boolean = false,
        val showSucceedSubmit: Boolean = false,
        val customerInput: String = "",
        val customerLimit: Int = 0,
        val customerOffset: Int = 0,
        val totalCustomers: Int = 0,
        val customers: List<Customer> = emptyList(),
        val selectedCustomer: Customer? = null,
        val deviceModels: List<DeviceModel> = emptyList(),
        val selectedDeviceModel: DeviceModel? = null,
        val deviceModelCapacities: List<DeviceModelCapacity> = emptyList(),
        val selectedDeviceCapacity: DeviceModelCapacity? = null,
        val selectedDeviceCarrierMode: DeviceCarrierModes? = null,
        val estimatedPrice: Int = 0,
        val initialSms: String = "",
        val replacedInitialSms: String = "",
        val retargetSms: String = "",
        val replacedRetargetSms: String = "",
        val customKeys: List<String> = emptyList(),
        val queryTradeinQuotes: String = "",
        val tradeinQuotes: List<TradeinQuote> = emptyList(),
        val columns: List<TableColumn> = listOf(
            TableColumn(
                id = 1,
                key = "model",
                name = "Model",
                resource = "model.name",
                type = "TEXT"
            ),
            TableColumn(
                id = 2,
                key = "version",
                name = "Version",
                resource = "capacity.name",
                type = "TEXT"
            ),
            TableColumn(
                id = 3,
                key = "color",
                name = "Color",
                resource = "deviceColor",
                type = "TEXT",
                defaultWidth = 60
            ),
            TableColumn(
                id = 4,
                key = "quote",
                name = "Quote",
                resource = "customerQuote",
                type = "USD",
                defaultWidth = 70
            ),
            TableColumn(
                id = 5,
                key = "id",
                name = "ID",
                resource = "id",
                type = "TEXT",
                defaultWidth = 60
            ),
            TableColumn(
                id = 14,
                key = "timeElapsed",
                name = "Time Elapsed",
                type = "TEXT",
                sortable = false,
                resizable = false,
                defaultWidth = 90
            ),
            TableColumn(
                id = 15,
                key = "mstream",
                name = "MStream",
                resource = "marketStream",
                type = "TEXT",
                sortable = false,
                defaultWidth = 80
            ),
            TableColumn(
                id = 6,
                key = "realquote",
                name = "Real Quote",
                resource = "realQuote",
                type = "USD",
                sortable = false,
                defaultWidth = 90
            ),
            TableColumn(
                id = 7,
                key = "hstream",
                name = "HStream",
                resource = "proposedPrice",
                type = "USD",
                sortable = false,
                defaultWidth = 90
            ),
            TableColumn(
                id = 13,
                key = "npstream",
                name = "NPStream",
                type = "USD",
                sortable = false,
                resizable = false,
                defaultWidth = 70
            ),
            TableColumn(
                id = 12,
                key = "sponsored",
                name = "Sponsored",
                resource = "sponsored",
                type = "TEXT",
                defaultWidth = 100
            ),
            TableColumn(
                id = 9,
                key = "status",
                name = "Status",
                resource = "requestStatus",
                type = "TEXT",
                sortable = false,
                defaultWidth = 100
            ),
            TableColumn(
                id = 10,
                key = "links",
                name = "Customer Link",
                type = "TEXT",
                sortable = false,
                resizable = false,
                defaultWidth = 110
            ),
            TableColumn(
                id = 8,
                key = "email",
                name = "Email",
                resource = "customerEmail",
                type = "TEXT",
                sortable = false,
                defaultWidth = 100
            ),
            TableColumn(
                id = 16,
                key = "deviceTestField",
                name = "Device Test",
                type = "TEXT",
                sortable = false,
                resizable = false,
                defaultWidth = 100
            )
        ),
        val mainStreamOrganization: Int? = null,
        val clearQuery: Boolean = false,
        val tradeinQuotesLimit: Int = 0,
        val tradeinQuotesOffset: Int = 0,
        val hasTradeinQuotes: Boolean = false,
        val selectedTradeinQuote: TradeinQuote? = null,
        val sendingQuote: Boolean = false,
        val showCapacityComponent: Boolean = false,
        val showCarrierComponent: Boolean = false,
        val modelLimit: Int = 0,
        val modelOffset: Int = 0,
        val invalidModels: List<String> = emptyList(),
        val queryModels: String = "",
        val modelClearQuery: Boolean = false,
        val phoneNumberDuplicated: Boolean = false,
        val customerEmailDuplicated: Boolean = false
    )

    /**
     * Events is sealed, so a when over its two subclasses can be exhaustive with no else branch.
     */
    sealed class Events {
        // type falls back to SUCCESS, so error or warning notifications must pass their type
        // explicitly.
        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS
        ) : Events()

        // Carries the BuyBack together with the device and test types needed by whoever collects
        // it.
        data class TradeInNow(
            val tradeIn: BuyBack,
            val deviceType: DeviceTypes,
            val testType: DeviceTestTypes
        ) : Events()
    }

    /**
     * MutableSharedFlow() with default arguments has no replay and no buffer. An event emitted
     * while nothing is collecting is dropped. A late collector never receives earlier events.
     */
    val eventsFlow: SharedFlow<Events> = MutableSharedFlow()

    /**
     * Only flips the modal flag and leaves every credit field as it was. Opening the modal again
     * after hiding it with false shows the previous input. onCloseCreditsModal is the path that
     * clears it.
     */
    fun onCreditsClick(open: Boolean) {
        mutableState.update {
            it.copy(showCreditsModal = open)
        }
    }

    // Credits must be a non-zero multiple of 50.
    private fun areCreditsValid(): Boolean {
        // toIntOrNull gives null for empty text, non-digits or a value outside Int range, so all
        // of these count as invalid.
        val credits = state.value.diagnosticCredits.toIntOrNull()
        // A null parse becomes -1, so the modulo check fails. For example, "100" gives 100 % 50 ==
        // 0 and 100 != 0, which is valid. "75" leaves 25, which is invalid. "0" passes the modulo
        // check but fails the non-zero check, which is invalid. "" becomes -1, which is invalid.
        return (credits?.let { it % 50 } ?: -1) == 0 && (credits ?: 0) != 0
    }

    /**
     * Closes the modal and clears the whole credit form in one step, including the success flag.
     * The next open therefore starts from the same state as a fresh screen.
     */
    fun onCloseCreditsModal() {
        // All fields are reset in one update. No observer sees the modal closed while stale credit
        // values remain.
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

}
