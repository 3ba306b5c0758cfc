package com.ralrovio.tradeins.summary

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.core.Country
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.formatBasic
import com.ralrovio.checkin.base.formatDayMonthYear
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.PrinterType
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.pdf.Pdf
import com.ralrovio.printers.Printers
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Builds and prints the trade-in and voucher PDFs for one buyback, reporting problems through
 * eventsMutableFlow.
 */
class SummaryScreenModel(
    private val buyBackRepository: BuyBackRepository,
    private val buyBackRequestRepository: BuyBackRequestRepository,
    private val receiptRepository: ReceiptRepository,
    private val invoiceRepository: InvoiceRepository,
    private val userRepository: UserRepository,
    private val storeRepository: StoreRepository,
    private val utilRepository: UtilRepository,
    private val eventsMutableFlow: MutableSharedFlow<Events>,
    private val buyback: BuyBack,
    buyBackIds: List<Int>,
) : StateScreenModel<State>(
    State(
        initialImages = buyback.images,
    )
) {
    data class State(
        val buyback: BuyBack? = null,
        val store: Store? = null,
        val employee: Employee? = null,
        val bank: BankWithAccounts? = null,
        val allowsPdfDownload: Boolean = false,
        val top: PriceListTop? = null,
        val countries: List<Country>? = null,
        val paymentMethods: List<PaymentMethod> = emptyList(),
        val configurationPrices: List<CompletePriceElement>? = null,
        val initialImages: List<BuyBackImage>? = null,
        val selectedDate: LocalDateTime? = null,
    ) {
        /**
         * STORED trade-ins carry the old order code before the id, so oldOrderCode 12 and id 345
         * give "TRP-12-345". Any other status gives "TRP-345".
         */
        val orderNumber: String
            get() =
                if (buyback?.status == BuyBackStatus.STORED) {
                    "TRP-${buyback.oldOrderCode}-${buyback.id}"
                } else "TRP-${buyback?.id}"
    }

    /**
     * One-off UI events, sent through the shared flow rather than held in State.
     */
    sealed class Events {
        class Notification(
            val title: String,
            val message: String,
            val type: NotificationType,
        ) : Events()

        object OnEditCustomer : Events()
    }

    // Prints the trade-in PDF on the default PDF printer, if that printer is connected.
    fun printPdf() {
        launchDefault(screenModelScope) {
            val printers = utilRepository.getPrinterSettings()
            // Only a PDF printer flagged as default counts. If several qualify, the first in the
            // saved settings wins.
            val printer = printers.firstOrNull { it.type == PrinterType.PDF && it.default }
            if (printer == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.printing_cannot_completed.localized(),
                        NotificationType.WARNING,
                    ),
                )
                return@launchDefault
            }
            val foundPrinters = Printers.lookPrinters()
            // A configured printer must also appear among the devices found now, matched by id.
            // Otherwise the user is asked to check the connection.
            val device = foundPrinters.firstOrNull { it.id == printer.id }
            if (device == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.make_sure_printer_connected.localized(),
                        NotificationType.WARNING,
                    ),
                )
                return@launchDefault
            }
            try {
                // State.buyback starts null because only initialImages is seeded from the
                // constructor. The !! sits inside the try, so printing before it loads shows the
                // error notification instead of crashing.
                val buyback = state.value.buyback!!
                // The file name is keyed by the buyback uuid, so printing again overwrites the
                // same temp file rather than piling up copies.
                val pdfPath = Resources.temp + "/Trade-In-${buyback.uuid}" + ".pdf"
                // Italian stores get day-month-year dates. Every other country, and a store or
                // country still null, gets formatBasic.
                val formattedDate =
                    if (state.value.store?.country?.code != "IT") {
                        buyback.createdAt.formatBasic()
                    } else {
                        buyback.createdAt.formatDayMonthYear()
                    }
                val data = getPrintModel(formattedDate)
                Pdf.createBuybackPDF(pdfPath, data)
                Printers.printPDF(pdfPath, printer, true, true)
            } catch (e: Throwable) {
                // Failures while building the PDF and while printing both end here as an error
                // notification.
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.buyback_label_error_printing_trade_in_label.localized(),
                        NotificationType.ERROR,
                    ),
                )
            }
        }
    }

    // Prints the trade-in voucher PDF on the default PDF printer, if that printer is connected.
    fun printVoucherPdf() {
        launchDefault(screenModelScope) {
            val printers = utilRepository.getPrinterSettings()
            val printer = printers.firstOrNull { it.type == PrinterType.PDF && it.default }
            if (printer == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.printing_cannot_completed.localized(),
                        NotificationType.WARNING,
                    ),
                )
                return@launchDefault
            }
            val foundPrinters = Printers.lookPrinters()
            val device = foundPrinters.firstOrNull { it.id == printer.id }
            if (device == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.make_sure_printer_connected.localized(),
                        NotificationType.WARNING,
                    ),
                )
                return@launchDefault
            }
            try {
                // As in printPdf, the !! is inside the try, so a buyback that has not loaded yet
                // ends in the error notification.
                val buyback = state.value.buyback!!
                // The "voucher" prefix keeps this file apart from the trade-in PDF of the same
                // buyback.
                val pdfPath = Resources.temp + "/Trade-In-voucher-${buyback.uuid}" + ".pdf"
                val formattedDate =
                    if (state.value.store?.country?.code != "IT") {
                        buyback.createdAt.formatBasic()
                    } else {
                        buyback.createdAt.formatDayMonthYear()
                    }
                val data = getVoucherData(formattedDate)
                Pdf.createTradeinVoucherPDF(pdfPath, data)
                Printers.printPDF(pdfPath, printer, true, true)
            } catch (e: Throwable) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.buyback_label_error_printing_trade_in_label.localized(),
                        NotificationType.ERROR,
                    ),
                )
            }
        }
    }
}
