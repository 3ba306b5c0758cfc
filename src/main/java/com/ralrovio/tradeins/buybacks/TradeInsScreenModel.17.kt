package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.checkin.CheckinTableFilterTypes
import com.adcentral.client.model.checkin.TableFilterItem
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.PrinterType
import com.ralrovio.checkin.repository.checkIn.CheckInRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.checkin.server.model.device.DateFilter
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.printers.Printers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

class TradeInsScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val utilRepository: UtilRepository,
    private val checkInRepository: CheckInRepository,
) : StateScreenModel<TradeInsScreenModel.State>(State()) {

    /**
     * With no replay, events emitted while nothing collects are dropped.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    private fun printPdfs(buybacks: List<BuyBack>) {
        screenModelScope.launchDefault {
            val printers = utilRepository.getPrinterSettings()
            // Only a printer that is both PDF-type and marked default qualifies; the first match
            // wins.
            val printer = printers.firstOrNull { it.type == PrinterType.PDF && it.default }
            if (printer == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.printing_cannot_completed.localized(),
                        NotificationType.WARNING,
                    )
                )
                return@launchDefault
            }

            val foundPrinters = Printers.lookPrinters()
            // The saved printer must also be among the devices found right now, matched by id, or
            // a warning is shown instead.
            val device = foundPrinters.firstOrNull { it.id == printer.id }
            if (device == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.make_sure_printer_connected.localized(),
                        NotificationType.WARNING,
                    )
                )
                return@launchDefault
            }

            buybacks.forEach { buyback ->
                try {
                    // One file per buyback UUID in the temp folder; printing the same buyback
                    // again reuses the path.
                    val pdfPath = "${Resources.temp}/Trade-In-${buyback.uuid}.pdf"
                    createBuybackPdf(buyback, pdfPath)
                    Printers.printPDF(pdfPath, printer, true, true)
                } catch (_: Throwable) {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.buyback_label_error_printing_trade_in_label.localized(),
                            NotificationType.ERROR,
                        )
                    )
                }
            }
        }
    }

    private suspend fun createActivityFeedNewBuyback(buybackUUid: String) {
        val buyback = tradeInsRepository.getBuyBack(buybackUUid)
        tradeInsRepository.createBuyBackActivityFeed(
            buybackId = buyback!!.id,
            BuyBackActivityFeedItem.Created,
            state.value.user.id,
            buyback.storeId
        )
    }

    fun onDateFilter(dateFilter: DateFilter) {
        screenModelScope.launchDefault {
            // The filter is saved before the list is reset and fetched again.
            checkInRepository.createTableFilter(
                state.value.store.id,
                CheckinTableFilterTypes.DATE,
                CheckinFeatureTypes.BUYBACK,
                TableFilterItem.Date(
                    storeId = state.value.store.id,
                    dateFilter.id.name,
                    dateFilter.startDate,
                    dateFilter.endDate
                )
            )

            // Paging starts over before the list is fetched again with the new filter
            mutableState.update {
                it.copy(
                    buyBacks = emptyList(),
                    limit = 20,
                    offset = 0,
                    filteredBuyBacks = emptyList(),
                    isEndReached = false,
                    dateFilter = dateFilter,
                    startDateFilter = dateFilter,
                )
            }

            // Runs after the reset, so fetching starts at offset 0 with the new date filter.
            onFetchBuyBacks()
        }
    }

}
