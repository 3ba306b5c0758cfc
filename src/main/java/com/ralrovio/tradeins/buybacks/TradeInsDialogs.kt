/*
 * Shows each trade-ins dialog while its flag in the model state is true, and closes it through a
 * model call that clears the flag. Some dialogs keep their input in remembered local state until
 * confirm: the PDF path, cancel details, sold elsewhere, Wi-Fi and CSV export. Others send each
 * keystroke to the model: credits, shipping and payout methods. Local state is remembered inside
 * the flag's branch, so it is dropped when the dialog closes and starts over on the next opening.
 * All dialogs share TradeInsDialog and TradeInsField, and the summary also uses TradeInsTable.
 */
package com.ralrovio.tradeins.buybacks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.AlertDialog
import androidx.compose.material.Checkbox
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.adcentral.client.model.tradein.TradeinPayoutMethods
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.TableColumn
import com.ralrovio.checkin.server.model.device.DateFilter
import kotlinx.coroutines.launch
import java.io.File

/** The dialogs that the trade-ins model opens through its state. */
@Composable
internal fun TradeInsDialogs(screenModel: TradeInsScreenModel) {
    val state by screenModel.state.collectAsState()
    // Currency prefix for the summary totals, or "$" when the store has no country.
    val prefix = state.store.country?.currencyPrefix ?: "$"
    if (state.showNotEnoughCredits) {
        TradeInsDialog("Not enough credits", onClose = { screenModel.updateState { it.copy(showNotEnoughCredits = false) } }, confirm = "Request credits" to {
            // This dialog is hidden before the credits request opens, so the two never show at
            // once.
            screenModel.updateState { it.copy(showNotEnoughCredits = false) }
            screenModel.onCreditsClick(true)
        }) { Text("A trade-in costs ${state.tradeInCost} credits; the store has ${state.actualDiagnosticCredits}.") }
    }
    if (state.showDownloadPdfDialog) {
        // Defaults to Trade-In.pdf in the user's home folder. An edited path lasts only while the
        // dialog stays open.
        var path by remember { mutableStateOf(File(System.getProperty("user.home"), "Trade-In.pdf").path) }
        TradeInsDialog("Download PDF", onClose = { screenModel.toggleDownloadPdfDialog(false) }, confirm = "Save" to {
            // The chosen path goes to onDownloadPdf, and then the dialog closes.
            screenModel.onDownloadPdf(path)
            screenModel.toggleDownloadPdfDialog(false)
        }) { TradeInsField("File", path) { path = it } }
    }
    if (state.showDashboardPopup) {
        // The Print handler is the function that BuyBacksFooterSummaryPrint returns.
        TradeInsDialog("Summary", onClose = { screenModel.togglePopup(false) }, confirm = "Print" to BuyBacksFooterSummaryPrint(screenModel)) {
            // The summary has its own date range, separate from the table's filter.
            TradeInsDateFilter(state.summaryDateFilterSelected.id.name) { screenModel.onSummaryDateFilter(it) }
            Text("Trade-ins: ${state.buyBacksSummary.size}")
            TradeInsTotals("Cost", state.buybackSummaryCost, prefix)
            TradeInsTotals("Revenue", state.buybackSummaryRevenue, prefix)
            TradeInsTotals("Profit", state.buybackSummaryProfit, prefix)
            TradeInsTable(state.summaryDeviceModelColumns, state.summaryDeviceModel.map { listOf(it.model, "${it.count}") })
            TradeInsTable(state.summaryGradingColumns, state.summaryDeviceGrading.map { listOf(it.description, "${it.count}") })
            // Percentages show one decimal, so 33.333 becomes "33.3%". String.format uses the
            // default locale, so the separator may be a comma.
            TradeInsTable(state.summaryStatusColumns, state.summaryTradeInsStatus.map { listOf(it.status.translate(), "${it.count} (${"%.1f".format(it.percentage)}%)") })
        }
    }
    if (state.showCreditsModal) {
        // Request stays disabled until the model sets allowSubmitCredits.
        TradeInsDialog("Request credits", onClose = { screenModel.onCloseCreditsModal() }, confirm = "Request" to { screenModel.onRequestCredits() }, confirmEnabled = state.allowSubmitCredits) {
            // Each keystroke goes to onCreditsChange, and the two lines below show values the
            // model keeps in state.
            TradeInsField("Credits (multiple of 50)", state.diagnosticCredits) { screenModel.onCreditsChange(it) }
            Text(state.totalCreditsValue)
            Text(state.adCoinsToTradeIns)
            if (state.showSucceedSubmit) Text("Request sent")
        }
    }
    if (state.showShippingDetailsModal) {
        // Save is disabled while loadingShippingDetails is true.
        TradeInsDialog("Shipping details", onClose = { screenModel.closeShippingDetailsModal() }, confirm = "Save" to { screenModel.submitShippingDetails() }, confirmEnabled = !state.loadingShippingDetails) {
            TradeInsField("Tracking number", state.shippingDetailsTrackingNumber) { screenModel.updateTrackingNumber(it) }
            TradeInsField("Notes", state.shippingDetailsNotes) { screenModel.updateNotes(it) }
        }
    }
    if (state.showPayoutMethodDialog) {
        TradeInsDialog("Payout methods", onClose = { screenModel.onPaymentMethods(false) }, confirm = "Save" to { screenModel.onSavePayoutMethods() }, confirmEnabled = state.allowSavePayoutMethods) {
            // Toggles edit mode; the fields below are read-only until it is on.
            TextButton(onClick = { screenModel.onEditPayoutMethods(!state.allowEditPayoutMethods) }) { Text("Edit") }
            state.payoutMethods.forEach { method ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    RadioButton(selected = method.isDefault, onClick = { screenModel.setPayoutMethodAsDefault(method.type) })
                    Text(method.type.name, Modifier.width(120.dp))
                    // onChangePayoutMethod takes the user, number and type together, so each field
                    // passes the other field's current value unchanged.
                    TradeInsField("User", method.accountUser, state.allowEditPayoutMethods) { screenModel.onChangePayoutMethod(it, method.accountNumber, method.type) }
                    // Only ACH transfers have an account number field, and a null number shows as
                    // empty text.
                    if (method.type == TradeinPayoutMethods.ACH_TRANSFER) {
                        TradeInsField("Number", method.accountNumber ?: "", state.allowEditPayoutMethods) { screenModel.onChangePayoutMethod(method.accountUser, it, method.type) }
                    }
                }
            }
        }
    }
    if (state.showCancelModal) {
        var details by remember { mutableStateOf("") }
        // The FocusRequester is held in remembered state, so the same instance reaches both the
        // effect and the text field.
        val focusRequester = remember { mutableStateOf(FocusRequester()) }
        // Keyed on Unit, so it runs once each time the dialog enters composition.
        LaunchedEffect(Unit) { requestCancelationFocus(focusRequester) }
        TradeInsDialog(MR.strings.cancel_tradein_sure.localized(), onClose = { screenModel.onCloseCancelModal() }, confirm = "Cancel trade-in" to { screenModel.onCancelTradeIn(details) }) {
            OutlinedTextField(details, { details = it }, Modifier.focusRequester(focusRequester.value), label = { Text(MR.strings.cancellation_details.localized()) })
        }
    }
    if (state.showSoldElseWhereModal) {
        var where by remember { mutableStateOf("") }
        var amount by remember { mutableStateOf("") }
        // Save is enabled only when "Sold to" is not blank and the amount parses: "12.5" passes,
        // while "12,5" and "" do not.
        TradeInsDialog(MR.strings.sold_elsewhere.localized(), onClose = { screenModel.onCloseSoldElseWhereModal() }, confirm = "Save" to {
            screenModel.onSoldElseWhereTradeIn(where, amount.toDoubleOrNull() ?: 0.0)
        }, confirmEnabled = where.isNotBlank() && amount.toDoubleOrNull() != null) {
            TradeInsField("Sold to", where) { where = it }
            TradeInsField("Amount", amount) { amount = it }
        }
    }
    if (state.showInputWifiAlert) {
        // The fields are seeded from the stored Wi-Fi values on each opening, and Save starts
        // checked.
        var ssid by remember { mutableStateOf(state.wifiSsid) }
        var password by remember { mutableStateOf(state.wifiPassword) }
        var save by remember { mutableStateOf(true) }
        // The close button and a dismissal outside the dialog both continue without Wi-Fi. OK
        // passes the entered values and the save choice.
        TradeInsDialog("Wi-Fi", onClose = { screenModel.onContinueWithoutWifi() }, close = "Continue without Wi-Fi", confirm = "OK" to { screenModel.onSetWifi(ssid, password, save) }) {
            TradeInsField("SSID", ssid) { ssid = it }
            TradeInsField("Password", password) { password = it }
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(save, { save = it }); Text("Save") }
        }
    }
    if (state.showFilterCsvPopup) {
        // The scope ends when the dialog leaves composition, which cancels an export that is still
        // running.
        val scope = rememberCoroutineScope()
        // No range is chosen at first, and Export stays disabled until one is.
        var filter by remember { mutableStateOf<DateFilter?>(null) }
        var path by remember { mutableStateOf(File(System.getProperty("user.home"), "Trade-Ins-Report.csv").path) }
        TradeInsDialog("Export CSV", onClose = { screenModel.setFilterCsvModal(false) }, confirm = "Export" to {
            filter?.let { dateFilter ->
                scope.launch {
                    // The CSV data for the chosen range and the check data are fetched in turn,
                    // then written to path. The dialog closes only after that returns.
                    screenModel.onExportManagerCsv(screenModel.onGetManagerCsvData(dateFilter), screenModel.onGetTradeInsCheckData(), path)
                    screenModel.setFilterCsvModal(false)
                }
            }
        }, confirmEnabled = filter != null) {
            // The button shows the chosen range's name, or the localized "date" label before a
            // pick.
            TradeInsDateFilter(filter?.id?.name ?: MR.strings.date.localized()) { filter = it }
            TradeInsField("File", path) { path = it }
        }
    }
}

/**
 * The shared dialog frame: the close button and a dismissal outside the dialog both call onClose,
 * and confirm pairs a button label with its action.
 */
@Composable
internal fun TradeInsDialog(
    title: String,
    onClose: () -> Unit,
    confirm: Pair<String, () -> Unit>,
    confirmEnabled: Boolean = true,
    close: String = "Close",
    content: @Composable () -> Unit,
) = AlertDialog(
    onDismissRequest = onClose,
    title = { Text(title) },
    text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { content() } },
    confirmButton = { TextButton(onClick = confirm.second, enabled = confirmEnabled) { Text(confirm.first) } },
    dismissButton = { TextButton(onClick = onClose) { Text(close) } },
)

/**
 * A single-line labeled input, which cannot be edited when enabled is false.
 */
@Composable
internal fun TradeInsField(label: String, value: String, enabled: Boolean = true, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, enabled = enabled, singleLine = true, label = { Text(label) })

/**
 * Draws headers and rows with widths matched by index, and a cell past the last column gets 120
 * dp.
 */
@Composable
private fun TradeInsTable(columns: List<TableColumn>, rows: List<List<String>>) = Column {
    Row { columns.forEach { Text(it.title, Modifier.width(it.width), fontWeight = FontWeight.Bold) } }
    rows.forEach { row -> Row { row.forEachIndexed { i, text -> Text(text, Modifier.width(columns.getOrNull(i)?.width ?: 120.dp)) } } }
}
