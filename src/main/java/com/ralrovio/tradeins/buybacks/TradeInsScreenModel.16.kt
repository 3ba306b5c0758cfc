package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.formatSuffixShort
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.device.toDataRepository
import com.ralrovio.checkin.device.test.toDataRepository as toDataRepositoryIos
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.PrintBuybackSummaryModel
import com.ralrovio.checkin.model.PrinterType
import com.ralrovio.checkin.model.tradeins.getAndroidTestStatus
import com.ralrovio.checkin.model.tradeins.getTestStatus
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.checkin.server.model.customer.CustomerResult
import com.ralrovio.checkin.server.model.device.SearchFilters
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.pdf.Pdf
import com.ralrovio.printers.Printers
import com.adcentral.client.model.core.Customer
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the trade-ins screen state and sends one-off notifications through eventsMutableFlow.
 */
class TradeInsScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val utilRepository: UtilRepository,
    private val customerRepository: CustomerRepository,
) : StateScreenModel<TradeInsScreenModel.State>(State()) {

    /**
     * With no replay and no buffer, emit suspends until every current collector takes the event,
     * and an event sent while nothing collects is lost.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    /**
     * Prints only through a printer saved as both PDF type and default. The print goes ahead only
     * if a printer with the same id is found among the printers looked up now. Each missing step
     * ends in a warning instead of a print.
     */
    fun onSummaryPrint() {
        screenModelScope.launchDefault {
            val printers = utilRepository.getPrinterSettings()
            val printer = printers.firstOrNull { it.type == PrinterType.PDF && it.default }
            if (printer == null) {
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
            val device = foundPrinters.firstOrNull { it.id == printer.id }
            if (device != null) {
                // Any exception thrown while building or printing the report becomes an error
                // notification that includes the exception message.
                runCatching {
                    // A TODAY filter prints a single date. Any other filter prints "start - end".
                    val formattedDate = if (state.value.summaryDateFilterSelected.id == SearchFilters.TODAY) {
                        state.value.summaryDateFilterSelected.startDate.formatSuffixShort()
                    } else {
                        "${state.value.summaryDateFilterSelected.startDate.formatSuffixShort()} - ${state.value.summaryDateFilterSelected.endDate.formatSuffixShort()}"
                    }
                    val data = PrintBuybackSummaryModel(
                        formattedDate,
                        state.value.buyBacksSummary.size,
                        state.value.buybackSummaryCost,
                        state.value.buybackSummaryRevenue,
                        state.value.buybackSummaryProfit,
                        state.value.summaryDeviceModel,
                        state.value.summaryDeviceGrading,
                        store = state.value.store,
                        summaryTradeInsStatus = state.value.summaryTradeInsStatus
                    )
                    // Every print reuses this one file name under Resources.temp.
                    val path = Resources.temp + "/Trade-Ins-Summary-Report.pdf"
                    Pdf.createBuybackSummary(data, printer)
                    Printers.printPDF(path, printer, true, true)
                }.onFailure { e ->
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.error_printing_trade_in_summary.localized() + e.message,
                            NotificationType.ERROR
                        )
                    )
                }
            } else {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.make_sure_printer_connected.localized(),
                        NotificationType.WARNING
                    )
                )
            }
        }
    }

    fun togglePopup(open: Boolean) {
        if (open) {
            // The summary for the selected date range is requested before the popup is marked
            // open.
            getBuyBacksSummary(
                state.value.summaryDateFilterSelected.startDate,
                state.value.summaryDateFilterSelected.endDate
            )
            mutableState.update { currentState ->
                currentState.copy(
                    isPopupOpen = true,
                )
            }
        } else {
            // Closing the popup resets the loaded summary and its totals
            mutableState.update { currentState ->
                currentState.copy(
                    isSummaryLoading = false,
                    buyBacksSummary = emptyList(),
                    buybackSummaryCost = 0.0,
                    buybackSummaryRevenue = 0.0,
                    buybackSummaryProfit = 0.0,
                    isPopupOpen = false,
                )
            }
        }
    }

    /**
     * Never fails toward the caller. If the result is anything other than Success, it emits an
     * error notification and returns a placeholder customer with id 0. Callers must treat that id
     * as "no customer".
     */
    private suspend fun getCustomer(customerId: Int): Customer {
        return customerRepository.get(customerId).let { result ->
            when (result) {
                is CustomerResult.Success -> result.customer
                else -> {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.failed_load_customer.localized(),
                            NotificationType.ERROR
                        )
                    )
                    Customer(
                        id = 0,
                        defaultAddress = 0,
                        email = "",
                        firstName = "1",
                        lastName = ""
                    )
                }
            }
        }
    }

    private suspend fun getLastTestResponse(testId: Int): DeviceTest =
        tradeInsRepository.findDeviceTest(testId)

    /**
     * An as? cast passes null diagnostics when the stored info does not match the test's platform,
     * rather than throwing. DeviceTest kinds other than Android and IOS give an empty map.
     */
    private fun getResultStatus(testResult: DeviceTest, buyback: BuyBack): Map<String, String> {
        val externalDiagnosticTests = tradeInsRepository.getExternalDiagnosticTestInfo(buyback)
        val cosmeticTest = tradeInsRepository.getCosmeticTestInfo(buyback)
        val status: Map<String, String> =
            when (testResult) {
                is DeviceTest.Android -> buyback.getAndroidTestStatus(
                    testResult.toDataRepository(),
                    externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.Android,
                    cosmeticTest,
                    true
                )

                is DeviceTest.IOS -> buyback.getTestStatus(
                    testResult.toDataRepositoryIos(),
                    externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.IOS,
                    cosmeticTest,
                    true
                )

                else -> emptyMap()
            }
        return status
    }

    fun onPrintPdfs() {
        printPdfs(getBuybacksSelected())
    }
}
