/*
 * Renders the organization-wide trade-in list from the screen model's state flow and sends every
 * user action back to that model as a method call. The model then publishes new state, and this
 * function recomposes. The toolbar feeds search, date, status and payment filters, plus the
 * Summary and Export CSV buttons, into the model. Below it sit a loaded-versus-total counter, a
 * header built from managerColumns, and a lazy list of rows that share one horizontal scroll. A
 * trailing Load more item asks for the next page until everything is loaded.
 */
package com.ralrovio.tradeins.buybacks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.getTranslation
import com.adcentral.client.model.tradeins.isStatusless
import com.adcentral.localization.MR
import com.adcentral.localization.two.AR
import com.ralrovio.checkin.base.uiControls.ThemeButton

/** The trade-ins of the whole organization: search, filters, the table, the summary and the CSV export. */
@Composable
fun TradeinsManagerComposable(viewModel: TradeInsScreenModel) {
    // The State holder is kept as well as its value because each row's content receives it and
    // reads it itself. Reading value here subscribes this function to every new state.
    val stateDelegate = viewModel.state.collectAsState()
    val state = stateDelegate.value
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TradeInsSearchField(viewModel)
            TradeInsDateFilter(state.dateFilterSelected.id.name) { viewModel.onDateFilter(it) }
            // Status modes for which isStatusless is true are left out of the choices. The choices
            // and the current selection are both reduced to distinct translated labels, so two
            // modes that translate alike appear once.
            TradeInsMultiFilter(
                MR.strings.status.localized(),
                TradeinStatusModes.entries.filterNot { it.isStatusless() }.map { it.translate() }.distinct(),
                state.statusFilter.map { it.translate() }.distinct(),
            ) { viewModel.onStatusFilter(it) }
            // Labels are mapped back to enum entries by comparing translations, so checking one
            // label selects every TradeinPaymentStatus whose translation equals it.
            TradeInsMultiFilter(
                AR.strings.payment_status.localized(),
                TradeinPaymentStatus.entries.map { it.getTranslation() },
                state.selectedPaymentStatuses.map { it.getTranslation() },
            ) { labels -> viewModel.setSelectedPaymentStatuses(TradeinPaymentStatus.entries.filter { it.getTranslation() in labels }) }
            // The summary date filter is reset before the popup opens, so the popup always starts
            // from its default range.
            ThemeButton(onClick = { viewModel.setDefaultSummaryDateFilter(); viewModel.togglePopup(true) }, text = "Summary", filled = false, width = 120.dp)
            ThemeButton(onClick = { viewModel.setFilterCsvModal(true) }, text = "Export CSV", filled = false, width = 150.dp)
        }
        // Shows loaded rows over the server total, e.g. 50 / 132 when 50 of 132 matching trade-ins
        // are loaded.
        Text("${state.buyBacks.size} / ${state.totalBuybacks}")
        Column(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
            Row(Modifier.padding(start = 15.dp)) {
                state.managerColumns.forEach { Text(it.title, Modifier.width(it.width), fontWeight = FontWeight.Bold) }
            }
            Divider()
            LazyColumn {
                // Rows are keyed by uuid, so each row keeps its Compose state with its trade-in as
                // pages are added. LazyColumn rejects duplicate keys.
                items(state.buyBacks, key = { it.uuid }) { row ->
                    Row(Modifier.clickable { viewModel.onOpenBuyback(row) }) { TradeInsManagerRowContent(row, stateDelegate)() }
                    Divider()
                }
                // Load more is offered only while fewer rows are loaded than the total; at 132 of
                // 132 it disappears.
                if (state.buyBacks.size < state.totalBuybacks) {
                    item { TextButton(onClick = { viewModel.onFetchMoreItems() }) { Text("Load more") } }
                }
            }
        }
    }
    TradeInsDialogs(viewModel)
}

@Composable
internal fun PaymentStatusLabel(row: BuyBack) = Text(
    row.paymentStatus.getTranslation(),
    Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
    color = if (row.paymentStatus == TradeinPaymentStatus.PAID) Color(0xFF1B7F5A) else Color(0xFF9A6700),
)

@Composable
internal fun TradeInsExtraLabel(row: BuyBack) =
    Text(row.status.translate(), Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = Color(0xFF434343))
