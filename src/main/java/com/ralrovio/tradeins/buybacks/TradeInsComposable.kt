/*
 * Lays out the trade-ins screen: a toolbar, a search field, date, status and campaign filters, a
 * paged table of buy-backs with check boxes and status menus, and then the dialogs. Every
 * composable collects the same TradeInsScreenModel state and reports user actions back through
 * model methods. Only local UI state is kept here, such as open menus and the search text. "Load
 * more" calls onFetchMoreItems until the loaded count reaches totalBuybacks. Row cells are matched
 * to state.columns by position, so both must follow the same order.
 */
package com.ralrovio.tradeins.buybacks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.getDescription
import com.adcentral.client.model.tradeins.isStatusless
import com.adcentral.localization.MR
import com.adcentral.localization.two.AR
import com.ralrovio.checkin.base.format2Decimals
import com.ralrovio.checkin.base.formatLongV2
import com.ralrovio.checkin.base.uiControls.ThemeButton
import com.ralrovio.checkin.base.uiControls.getDateFilter
import com.ralrovio.checkin.model.DdlItem
import com.ralrovio.checkin.server.model.device.SearchFilters

/**
 * The trade-ins of one store: toolbar, search, filters, the table with its check boxes, and the
 * dialogs that the model opens.
 */
@Composable
fun TradeInsComposable(screenModel: TradeInsScreenModel) {
    // The State object is kept, not only its value, because the produceState producer below
    // receives it and can read current values rather than this snapshot.
    val stateDelegate = screenModel.state.collectAsState()
    val state = stateDelegate.value
    // Starts as false and restarts its producer whenever buyBacks or checkedRows changes, so the
    // header check box follows both the loaded rows and the checked set.
    val allChecked by produceState(false, state.buyBacks, state.checkedRows) { updateAllChecked(stateDelegate) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TradeInsToolbar(screenModel)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TradeInsSearchField(screenModel)
            // The button shows the enum name of the selected range, and a pick hands the whole
            // DateFilter to the model.
            TradeInsDateFilter(state.dateFilterSelected.id.name) { screenModel.onDateFilter(it) }
            TradeInsMultiFilter(
                MR.strings.status.localized(),
                TradeinStatusModes.entries.filterNot { it.isStatusless() }.map { it.translate() }.distinct(),
                state.statusFilter.map { it.translate() }.distinct(),
            ) { screenModel.onStatusFilter(it) }
            // The campaign filter exists only for organizations that allow campaigns.
            if (state.organization.allowCampaigns) {
                TradeInsMultiFilter(
                    AR.strings.campaign.localized(),
                    listOf(MR.strings.yes.localized(), MR.strings.no.localized()),
                    state.campaignStatusFilter.map { if (it) MR.strings.yes.localized() else MR.strings.no.localized() },
                ) { labels -> screenModel.onCampaignFilter(labels.map { DdlItem(it == MR.strings.yes.localized(), it) }) }
            }
        }
        // Shows loaded rows over the server's total, for example "25 / 80".
        Text("${state.buyBacks.size} / ${state.totalBuybacks}")
        // weight gives the table all the height left under the filters, and horizontal scrolling
        // covers columns wider than the window.
        Column(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The click ignores the new value; onCheckAll decides whether to check or clear
                // all rows.
                Checkbox(checked = allChecked, onCheckedChange = { screenModel.onCheckAll() })
                state.columns.forEach { Text(it.title, Modifier.width(it.width), fontWeight = FontWeight.Bold) }
                Text("", Modifier.width(120.dp))
            }
            Divider()
            LazyColumn {
                // Keying by uuid keeps each row's remembered state, such as an open status menu,
                // with its trade-in when the list changes. LazyColumn rejects duplicate keys, so
                // uuids must be unique in the list.
                items(state.buyBacks, key = { it.uuid }) { row ->
                    TradeInsRow(screenModel, row)
                    Divider()
                }
                // Shown only while fewer rows are loaded than the total; with 80 of 80 loaded, it
                // disappears.
                if (state.buyBacks.size < state.totalBuybacks) {
                    item { TextButton(onClick = { screenModel.onFetchMoreItems() }) { Text("Load more") } }
                }
            }
        }
    }
    // Dialogs are composed after the layout, and each one appears only while its flag in state is
    // set.
    TradeInsDialogs(screenModel)
}

/**
 * Puts the action buttons in a FlowRow, which wraps them onto new lines when the window is narrow.
 */
@Composable
internal fun TradeInsToolbar(screenModel: TradeInsScreenModel) {
    val state by screenModel.state.collectAsState()
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Credits: ${state.actualDiagnosticCredits}")
        ThemeButton(onClick = { screenModel.onCreditsClick(true) }, text = "Request credits", filled = false, width = 180.dp)
        ThemeButton(onClick = { screenModel.onAddBuyBack() }, text = "Add trade-in", width = 150.dp)
        // The click handler is whatever BuyBacksToolbarCreateQuote returns. It is called during
        // composition, not built here as a lambda.
        ThemeButton(onClick = BuyBacksToolbarCreateQuote(screenModel), text = "Create quote", width = 150.dp)
        // The print and download actions stay disabled until at least one row is checked.
        ThemeButton(onClick = { screenModel.onPrintLabels() }, text = "Print labels", filled = false, enabled = state.checkedRows.isNotEmpty(), width = 150.dp)
        ThemeButton(onClick = { screenModel.onPrintPdfs() }, text = "Print PDF", filled = false, enabled = state.checkedRows.isNotEmpty(), width = 130.dp)
        ThemeButton(onClick = { screenModel.onDownload() }, text = "Download PDF", filled = false, enabled = state.checkedRows.isNotEmpty(), width = 170.dp)
        // The summary date filter is reset before the popup is shown.
        ThemeButton(onClick = { screenModel.setDefaultSummaryDateFilter(); screenModel.togglePopup(true) }, text = "Summary", filled = false, width = 120.dp)
        ThemeButton(onClick = { screenModel.onPaymentMethods(true) }, text = "Payout methods", filled = false, width = 180.dp)
        ThemeButton(onClick = { screenModel.onShowWifiSettings() }, text = "Wi-Fi", filled = false, width = 90.dp)
    }
}

/** The search field; a reset of the filters (clearQuery) empties it and searches everything again. */
@Composable
internal fun TradeInsSearchField(screenModel: TradeInsScreenModel) {
    val state by screenModel.state.collectAsState()
    // Seeded from state.query only on first composition, so later query changes do not overwrite
    // what the user is typing.
    var text by remember { mutableStateOf(state.query) }
    // Runs each time clearQuery changes, but only a true value clears the box.
    LaunchedEffect(state.clearQuery) {
        if (state.clearQuery) {
            text = ""
            // Searches again only if the model still holds a query, so an empty query is not
            // searched twice.
            if (state.query.isNotEmpty()) screenModel.onSearch("")
        }
    }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it; screenModel.onSearch(it) },
        label = { Text("Search") },
        singleLine = true,
        modifier = Modifier.width(260.dp),
    )
}

@Composable
internal fun TradeInsDateFilter(selected: String, onSelect: (com.ralrovio.checkin.server.model.device.DateFilter) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column {
        ThemeButton(onClick = { open = true }, text = selected, filled = false, width = 170.dp)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Lists every SearchFilters entry by enum name. The menu closes before the chosen
            // range is handed to onSelect.
            SearchFilters.entries.forEach { filter ->
                DropdownMenuItem(onClick = { open = false; filter.getDateFilter()?.let(onSelect) }) { Text(filter.name) }
            }
        }
    }
}

/** A drop-down of check boxes; each change hands on the whole picked list. */
@Composable
internal fun TradeInsMultiFilter(title: String, options: List<String>, picked: List<String>, onChange: (List<String>) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column {
        // The number of picks is added to the title, for example "Status (2)".
        ThemeButton(onClick = { open = true }, text = if (picked.isEmpty()) title else "$title (${picked.size})", filled = false, width = 170.dp)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(onClick = { onChange(if (option in picked) picked - option else picked + option) }) {
                    // The box itself has no callback, so a click anywhere on the item goes through
                    // the toggle.
                    Checkbox(checked = option in picked, onCheckedChange = null)
                    Text(option)
                }
            }
        }
    }
}

/**
 * Builds one table row: the cell texts in column order, then the check box, the cells and the
 * status menu. Clicking the row opens the trade-in.
 */
@Composable
private fun TradeInsRow(screenModel: TradeInsScreenModel, row: BuyBack) {
    val state by screenModel.state.collectAsState()
    // Customers are looked up by id in the state map, and a missing entry shows "-".
    val customer = state.customers[row.customerId]
    val widths = state.columns.map { it.width }
    val cells = buildList {
        // The displayed id is "BB-" followed by the uuid in capitals, so "ab12" becomes "BB-AB12".
        add("BB-${row.uuid.uppercase()}")
        add(customer?.name ?: "-")
        add(row.deviceModel.ifEmpty { "-" })
        add(row.grade?.getDescription(state.organization.tradeinGradingMode) ?: "-")
        // The carrier cell exists only when the organization's trade-in mode is not MANUAL, so the
        // number of cells varies.
        if (state.organization.tradeinMode != TradeinModes.MANUAL) add(row.carrierStatus)
        add(row.imei)
        // The store country's currency prefix, or "$" when the country is null, goes before the
        // formatted cost.
        val price = "${state.store.country?.currencyPrefix ?: "$"}${format2Decimals(row.cost)}"
        val shipBy = row.guaranteedPriceUntil?.let { formatLongV2(it) } ?: "-"
        // With editable pricing, the price and the ship-by date take two cells. Otherwise one cell
        // holds "-" when campaigns are allowed, or else the ship-by date. The == true test treats
        // null as false.
        if (state.organization.allowEditTradeinPricing == true) addAll(listOf(price, shipBy))
        else add(if (state.organization.allowCampaigns) "-" else shipBy)
        add(formatLongV2(row.createdAt))
    }
    Row(Modifier.clickable { screenModel.onOpenBuyback(row) }, verticalAlignment = Alignment.CenterVertically) {
        // The checked state goes by row id, not uuid, because checkedRows holds ids.
        Checkbox(checked = row.id in state.checkedRows, onCheckedChange = { screenModel.onCheck(row) })
        // Cells take their widths by position, and a cell beyond the column list gets 120 dp.
        cells.forEachIndexed { index, text -> Text(text, Modifier.width(widths.getOrElse(index) { 120.dp }), maxLines = 1) }
        TradeInsStatusMenu(screenModel, row)
    }
}

/** The status of a row, with its menu: change status, cancel, sold elsewhere. */
@Composable
internal fun TradeInsStatusMenu(screenModel: TradeInsScreenModel, row: BuyBack) {
    var open by remember { mutableStateOf(false) }
    Column(Modifier.width(146.dp)) {
        TextButton(onClick = { open = true }) { Text(row.status.translate()) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Lists every status except the current one, CANCELLED and SOLD_ELSEWHERE. Those two
            // have their own items below, which open a dialog instead. A pick sends the uuid, the
            // old status, the new status and the id to the model.
            TradeinStatusModes.entries.filter { it != row.status && it != TradeinStatusModes.CANCELLED && it != TradeinStatusModes.SOLD_ELSEWHERE }.forEach { status ->
                DropdownMenuItem(onClick = { open = false; screenModel.onUpdateBuybackStatus(row.uuid, row.status, status, row.id) }) { Text(status.translate()) }
            }
            DropdownMenuItem(onClick = { open = false; screenModel.onOpenSoldElseWhereModal(row) }) { Text(MR.strings.sold_elsewhere.localized()) }
            DropdownMenuItem(onClick = { open = false; screenModel.onOpenCancelModal(row) }) { Text("Cancel trade-in") }
        }
    }
}

/**
 * One summary line, with the label on the left and the prefixed amount on the right.
 */
@Composable
internal fun TradeInsTotals(label: String, value: Double, prefix: String) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text(label); Text("$prefix${format2Decimals(value)}") }
