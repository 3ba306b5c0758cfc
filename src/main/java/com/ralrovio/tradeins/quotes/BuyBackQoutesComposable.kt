/*
 * Builds the quotes screen from one collected state: a toolbar, a left column with the new-quote
 * form and the SMS template editors, and the quote list on the right. Every field and button
 * forwards to a screen-model method, and the model publishes new state. Three overlays depend on
 * state alone: the quote details dialog while a quote is selected, the credits dialog while
 * showCreditsModal is set, and a notice once a credit request succeeds. The customer form and the
 * details dialog keep their own editable copies of customer fields, which reset whenever the
 * customer they were seeded from changes.
 */
package com.ralrovio.tradeins.quotes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.tradeins.TradeinQuote
import com.adcentral.localization.MR
import dev.icerock.moko.resources.compose.stringResource
import kotlinx.coroutines.launch

/**
 * The quotes screen in its plainest working form: the new-quote form and the SMS templates on the
 * left, the quote list on the right, and the quote details and the credits request as dialogs.
 */
@Composable
fun BuyBackQoutesComposable(screenModel: BuyBackQuotesScreenModel, pop: () -> Unit) {
    val state by screenModel.state.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = pop) { Text("Back") }
            TextButton(onClick = screenModel::openQuotesTutorial) { Text("Tutorial") }
            Text("AdCoins: ${state.actualDiagnosticCredits}", Modifier.padding(top = 12.dp))
            TextButton(onClick = { screenModel.onCreditsClick(true) }) { Text("Request credits") }
            // The spinner shows only while loading is set and takes no room otherwise.
            if (state.loading) CircularProgressIndicator(Modifier.width(24.dp).height(24.dp))
        }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // The form column has a fixed width and scrolls on its own, and the list fills the
            // rest.
            Column(Modifier.width(420.dp).verticalScroll(rememberScrollState())) {
                NewQuoteForm(screenModel, state)
                SmsTemplates(screenModel, state)
            }
            QuoteList(screenModel, state)
        }
    }
    // The details dialog exists exactly while a quote is selected in state.
    state.selectedTradeinQuote?.let { QuoteDetails(screenModel, it) }
    if (state.showCreditsModal) CreditsDialog(screenModel, state)
    // The success notice closes through onCloseCreditsModal, the same call that closes the credits
    // dialog.
    if (state.showSucceedSubmit) {
        AlertDialog(
            onDismissRequest = screenModel::onCloseCreditsModal,
            text = { Text("Your credit request was sent.") },
            confirmButton = { Button(onClick = screenModel::onCloseCreditsModal) { Text(stringResource(MR.strings.got_it)) } },
        )
    }
}

@Composable
private fun NewQuoteForm(screenModel: BuyBackQuotesScreenModel, state: BuyBackQuotesScreenModel.State) {
    Text(stringResource(MR.strings.customer))
    OutlinedTextField(state.customerInput, screenModel::onSetCustomerQuery, label = { Text("Search") })
    // Customers are listed by name and phone; picking one selects it and reseeds the customer form
    // below.
    PickList(state.customers, { "${it.name} ${it.phoneNumber}" }, screenModel::onSelectCustomer, screenModel::onFetchCustomers)
    // The form gets the store's organization id for new customers and the two duplicate flags for
    // its error markers.
    CustomerForm(screenModel, state.store.organizationId, state.selectedCustomer, state.phoneNumberDuplicated, state.customerEmailDuplicated)

    Text(stringResource(MR.strings.device_model))
    OutlinedTextField(state.queryModels, screenModel::onSearchModels, label = { Text("Search") })
    Text(state.selectedDeviceModel?.name ?: "-")
    // Picking a model selects it, and its name then shows above the list.
    PickList(state.deviceModels, { it.name }, screenModel::onSelectDeviceModel, screenModel::onFetchMoreModels)
    // Capacity and carrier choices appear only when the model turns them on, each as a row of
    // highlighted buttons.
    if (state.showCapacityComponent) {
        Text(stringResource(MR.strings.capacity))
        Row {
            state.deviceModelCapacities.forEach { capacity ->
                Choice("${capacity.capacity} GB", capacity == state.selectedDeviceCapacity) { screenModel.onSelectCapacity(capacity) }
            }
        }
    }
    if (state.showCarrierComponent) {
        Text(stringResource(MR.strings.carrier_lock_status))
        Row {
            DeviceCarrierModes.entries.forEach { mode ->
                Choice(mode.translate(), mode == state.selectedDeviceCarrierMode) { screenModel.onSelectCarrierStatus(mode) }
            }
        }
    }
    // The first dollar sign is literal, so a price of 120 prints as $120.
    Text("Estimated price: $${state.estimatedPrice}")
    // Send quote is disabled while a quote is being sent.
    Button(onClick = screenModel::sendQuote, enabled = !state.sendingQuote) { Text("Send quote") }
}

/**
 * Creates a customer when none is selected, else edits the selected one. The phone and e-mail
 * fields are checked for duplicates as they are typed.
 */
@Composable
private fun CustomerForm(
    screenModel: BuyBackQuotesScreenModel,
    organizationId: Int,
    selected: Customer?,
    phoneDuplicated: Boolean,
    emailDuplicated: Boolean,
) {
    val scope = rememberCoroutineScope()
    // Each field is keyed on the selected customer. Choosing another customer, or none, replaces
    // the typed values with that customer's data or with blanks, and the phone code with +1.
    val firstName = remember(selected) { mutableStateOf(selected?.firstName ?: "") }
    val lastName = remember(selected) { mutableStateOf(selected?.lastName ?: "") }
    val phoneCode = remember(selected) { mutableStateOf(selected?.phoneCode ?: "+1") }
    val phone = remember(selected) { mutableStateOf(selected?.phoneNumber ?: "") }
    val email = remember(selected) { mutableStateOf(selected?.email ?: "") }
    Row {
        OutlinedTextField(firstName.value, { firstName.value = it }, Modifier.width(200.dp), label = { Text("First name") })
        OutlinedTextField(lastName.value, { lastName.value = it }, Modifier.width(200.dp), label = { Text("Last name") })
    }
    Row {
        OutlinedTextField(phoneCode.value, { phoneCode.value = it }, Modifier.width(80.dp))
        OutlinedTextField(phone.value, {
            phone.value = it
            // Every keystroke starts a duplicate check with the current code and the new number;
            // the error marker follows phoneDuplicated from the caller.
            scope.launch { checkPhoneNumberExists(screenModel, phoneCode.value, it) }
        }, label = { Text(stringResource(MR.strings.phone_number)) }, isError = phoneDuplicated)
    }
    OutlinedTextField(email.value, {
        email.value = it
        scope.launch { checkEmailExists(screenModel, it) }
    }, label = { Text("E-mail") }, isError = emailDuplicated)
    // One shared message covers both duplicate flags.
    if (phoneDuplicated || emailDuplicated) Text("Another customer has this phone number or e-mail.", color = Color(0xFFB00020))
    Row {
        // The customer is the selected one, or a new one with only the organization id,
        // overwritten with the form values. The name joins first and last name and is trimmed, so
        // Ana with an empty last name gives Ana. Without a selection it is saved as new; otherwise
        // it is edited.
        Button(onClick = {
            val customer = (selected ?: Customer(organizationId = organizationId)).copy(
                firstName = firstName.value,
                lastName = lastName.value,
                name = "${firstName.value} ${lastName.value}".trim(),
                phoneCode = phoneCode.value,
                phoneNumber = phone.value,
                email = email.value,
            )
            if (selected == null) screenModel.onSaveCustomer(customer) else screenModel.onEditCustomer(customer)
        }) { Text(if (selected == null) "Create customer" else "Save customer") }
        // New customer clears the selection, which blanks the form through the remember keys, and
        // clears the duplicate flags.
        if (selected != null) TextButton(onClick = {
            screenModel.onSelectCustomer(null)
            screenModel.resetInfoDuplicated()
        }) { Text("New customer") }
    }
}

@Composable
private fun SmsTemplates(screenModel: BuyBackQuotesScreenModel, state: BuyBackQuotesScreenModel.State) {
    // Each template editor is followed by the model's preview of that template with its keys
    // replaced.
    Text("SMS templates: ${state.customKeys.joinToString(" ")}", Modifier.padding(top = 16.dp))
    OutlinedTextField(state.initialSms, screenModel::onInitialSmsChange, Modifier.fillMaxWidth())
    Text(state.replacedInitialSms)
    OutlinedTextField(state.retargetSms, screenModel::onRetargetSmsChange, Modifier.fillMaxWidth())
    Text(state.replacedRetargetSms)
    Button(onClick = screenModel::onSaveSmsSettings) { Text("Save templates") }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun QuoteList(screenModel: BuyBackQuotesScreenModel, state: BuyBackQuotesScreenModel.State) {
    // The callback objects are remembered per screenModel, so recompositions reuse the same
    // instances.
    val onQuoteDetails = remember(screenModel) { OnTradeinQuoteDetailsReference(screenModel) }
    Column {
        OutlinedTextField(state.queryTradeinQuotes, remember(screenModel) { OnSearchReference(screenModel) }, label = { Text("Search") })
        Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            state.columns.forEach { Text(it.title, Modifier.width(it.width)) }
        }
        LazyColumn(Modifier.weight(1f)) {
            // Items are addressed by index and keyed by the quote's uuid, so each row's hover
            // state follows its quote when the list changes.
            items(
                state.tradeinQuotes.size,
                key = ItemKeyLambda({ _, item -> (item as TradeinQuote).uuid }, state.tradeinQuotes),
                contentType = ItemContentTypeLambda(state.tradeinQuotes),
            ) { index ->
                val quote = state.tradeinQuotes[index]
                // Hover is tracked per row: pointer enter sets it and exit clears it, switching
                // the background.
                val hovered = remember { mutableStateOf(false) }
                Box(
                    Modifier
                        .background(if (hovered.value) Color(0xFFF2F2F2) else Color.White)
                        .onPointerEvent(PointerEventType.Enter, onEvent = RowPointerEnterFocus(hovered))
                        .onPointerEvent(PointerEventType.Exit, onEvent = RowPointerExitFocus(hovered))
                        .clickable(onClick = OpenQuoteDetails(onQuoteDetails, quote))
                ) { BuyBackQuoteRow(quote) }
            }
        }
        // This Load more button is shown unconditionally, whatever the number of loaded quotes.
        TextButton(onClick = remember(screenModel) { OnFetchTradeinQuotesReference(screenModel) }) { Text("Load more") }
    }
}

@Composable
private fun QuoteDetails(screenModel: BuyBackQuotesScreenModel, quote: TradeinQuote) {
    val customer = quote.customer
    // The editable names and e-mail reset whenever the quote's customer changes.
    val firstName = remember(customer) { mutableStateOf(customer?.firstName ?: "") }
    val lastName = remember(customer) { mutableStateOf(customer?.lastName ?: "") }
    val email = remember(customer) { mutableStateOf(customer?.email ?: "") }
    // Dismissing and Close both pass null to onTradeinQuoteDetails, while Trade in now hands the
    // quote to onTradeinNow.
    AlertDialog(
        onDismissRequest = { screenModel.onTradeinQuoteDetails(null) },
        title = { Text("${quote.deviceModel?.name ?: ""} - ${quote.status.name}") },
        text = {
            Column {
                OutlinedTextField(firstName.value, { firstName.value = it }, label = { Text("First name") })
                OutlinedTextField(lastName.value, { lastName.value = it }, label = { Text("Last name") })
                OutlinedTextField(email.value, { email.value = it }, label = { Text("E-mail") })
                // Save is offered only when the quote has a customer; that customer's copy gets
                // the edited names, the joined name and the e-mail.
                if (customer != null) TextButton(onClick = {
                    val name = "${firstName.value} ${lastName.value}".trim()
                    screenModel.onEditSelectedCustomer(customer.copy(firstName = firstName.value, lastName = lastName.value, name = name, email = email.value))
                }) { Text("Save customer") }
            }
        },
        confirmButton = { Button(onClick = { screenModel.onTradeinNow(quote) }) { Text("Trade in now") } },
        dismissButton = { TextButton(onClick = { screenModel.onTradeinQuoteDetails(null) }) { Text("Close") } },
    )
}

@Composable
private fun CreditsDialog(screenModel: BuyBackQuotesScreenModel, state: BuyBackQuotesScreenModel.State) {
    // Shows the amount, its total value and the conversion text from state; dismissing calls
    // onCloseCreditsModal.
    AlertDialog(
        onDismissRequest = screenModel::onCloseCreditsModal,
        title = { Text(stringResource(MR.strings.diagnostic_credit_purchase_amount)) },
        text = {
            Column {
                // The amount is flagged as an error while validCredits is false, and Request stays
                // off unless allowSubmitCredits is set.
                OutlinedTextField(state.diagnosticCredits, screenModel::onCreditsChange, isError = !state.validCredits)
                if (!state.validCredits) Text(stringResource(MR.strings.diagnostic_credit_purchase_multiples), color = Color(0xFFB00020))
                Text(state.totalCreditsValue)
                Text(state.adCoinsToTradeIns)
            }
        },
        confirmButton = { Button(onClick = screenModel::onRequestCredits, enabled = state.allowSubmitCredits) { Text("Request") } },
        dismissButton = { TextButton(onClick = screenModel::onCloseCreditsModal) { Text("Close") } },
    )
}

/**
 * A short list of picks with a button that loads the next page.
 */
@Composable
private fun <T> PickList(items: List<T>, label: (T) -> String, onPick: (T) -> Unit, onMore: () -> Unit) {
    // The list is capped at 160 dp and scrolls, so Load more at its end is reached by scrolling
    // past the picks.
    Column(Modifier.heightIn(max = 160.dp).verticalScroll(rememberScrollState())) {
        items.forEach { item -> Text(label(item), Modifier.fillMaxWidth().clickable { onPick(item) }.padding(4.dp)) }
        TextButton(onClick = onMore) { Text("Load more") }
    }
}

@Composable
private fun Choice(text: String, selected: Boolean, onClick: () -> Unit) {
    // A selected choice gets a tinted background and its own text color; the others stay
    // transparent.
    TextButton(
        onClick = onClick,
        modifier = Modifier.background(if (selected) Color(0xFFD6ECFF) else Color.Transparent),
    ) { Text(text, color = if (selected) Color(0xFF0B4F8A) else Color(0xFF434343)) }
}
