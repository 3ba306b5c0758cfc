package com.ralrovio.tradeins.quotes

import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.device.DeviceModel
import com.adcentral.client.model.device.DeviceModelCapacity
import com.adcentral.client.model.tradeins.TradeinQuote
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.TableAlign
import com.ralrovio.checkin.model.TableColumn
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency

/**
 * Only user, store and organization come from the constructor; every other field starts at its
 * State default, so the screen opens in the loading state with zero credits, empty lists and no
 * selections. Organization is also kept as a property, separate from the copy held in State.
 */
class BuyBackQuotesScreenModel(
    user: User,
    store: Store,
    private val organization: Organization,
    private val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository,
    private val deviceRepository: DeviceRepository,
    private val customerRepository: CustomerRepository,
    initialQuery: String? = null
) : StateScreenModel<BuyBackQuotesScreenModel.State>(
    State(
        user = user,
        store = store,
        organization = organization,
    )
) {
    companion object

    /**
     * Immutable snapshot of the screen. Default expressions run only when a field is omitted at
     * construction, and copy() passes every current value, so they run once, for the initial
     * State. The column labels are therefore localized once, and creditValue is fixed at the USD
     * rate until a later copy replaces it. The default text fields match the zero defaults ("USD
     * 0.00" for 0 credits). Customers, trade-in quotes and models each page with a limit of 20
     * from offset 0.
     */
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
    )

}
