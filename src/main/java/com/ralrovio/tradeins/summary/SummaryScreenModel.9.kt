package com.ralrovio.tradeins.summary

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.PrinterType
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.pdf.Pdf
import com.ralrovio.printers.Printers
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.datetime.toJavaInstant

/**
 * Prints the trade-in ticket and label, reporting each failure as a notification event.
 */
class SummaryScreenModel(
    private val utilRepository: UtilRepository
) : StateScreenModel<SummaryScreenModel.State>(State()) {
    /**
     * With no replay and no buffer, an event emitted while nothing collects is lost. While
     * collectors exist, emit suspends until each has received it.
     */
    internal val eventsMutableFlow = MutableSharedFlow<Events>()

    fun printReceipt() {
        screenModelScope.launchDefault {
            val printers = utilRepository.getPrinterSettings()
            // Only a ticket printer marked default qualifies. If several match, the first in the
            // settings list wins.
            val printer = printers.find { it.type == PrinterType.TICKET && it.default } ?: run {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.printing_cannot_completed.localized(),
                        NotificationType.WARNING
                    )
                )
                // Ends only this coroutine. The screen model stays usable.
                return@launchDefault
            }

            // A saved default is not enough. The printer must also appear in a live lookup and
            // report connected.
            val foundPrinters = Printers.lookPrinters()
            val selectedPrinter = foundPrinters.find { it.id == printer.id }
            if (selectedPrinter == null || !selectedPrinter.connected) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.make_sure_printer_connected.localized(),
                        NotificationType.WARNING
                    )
                )
                return@launchDefault
            }

            try {
                val printModel = getPrintData()
                // The saved settings entry is passed, not the looked-up device.
                Printers.printWithSettings(
                    printModel,
                    printer,
                    true
                )
            } catch (e: Throwable) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.buyback_label_error_printing_trade_in_label.localized(),
                        NotificationType.ERROR
                    )
                )
            }
        }
    }

    fun printLabel() {
        screenModelScope.launchDefault {
            val printers = utilRepository.getPrinterSettings()
            val printer = printers.find { it.type == PrinterType.LABEL && it.default } ?: run {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.printing_cannot_completed.localized(),
                        NotificationType.WARNING
                    )
                )
                return@launchDefault
            }

            val foundPrinters = Printers.lookPrinters()
            val selectedPrinter = foundPrinters.find { it.id == printer.id }
            if (selectedPrinter == null || !selectedPrinter.connected) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.make_sure_printer_connected.localized(),
                        NotificationType.WARNING
                    )
                )
                return@launchDefault
            }

            try {
                val instant = state.value.buyback.createdAt.toJavaInstant()
                // The time is rendered in the device's default zone, so the same buyback prints
                // differently across zones.
                val zonedDateTime = instant.atZone(ZoneId.systemDefault())
                // The label shows two-digit month and day, four-digit year, a period, then 12-hour
                // time with an AM/PM marker.
                val formattedDate = zonedDateTime.format(DateTimeFormatter.ofPattern("MM/dd/yyyy. hh:mm a"))
                val printModel = getPrintModel(formattedDate)
                // Named by the print model's id, so reprinting the same buyback reuses one file
                // name.
                val path = Resources.temp + "/Trade-In-Label-${printModel.id}.pdf"
                when (printer.paperSize) {
                    PrinterPaperSize.LABEL_59MM -> Pdf.createBuybackLabel59mm(printModel, printer)
                    PrinterPaperSize.LABEL_29MM -> Pdf.createBuybackLabel29mm(printModel, printer)
                    PrinterPaperSize.LABEL_19MM -> Pdf.createBuybackLabel19mm(printModel, printer)
                    else -> {}
                }
                Printers.printPDF(path, printer)
            } catch (e: Throwable) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.buyback_label_error_printing_trade_in_label.localized(),
                        NotificationType.ERROR
                    )
                )
            }
        }
    }
}
