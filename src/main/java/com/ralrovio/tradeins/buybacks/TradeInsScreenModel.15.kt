package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.device.DeviceBasicInfo
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.PrintBuybackModel
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.PrinterType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.pdf.Pdf
import com.ralrovio.printers.Printers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.toJavaInstant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class TradeInsScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val utilRepository: UtilRepository
) : StateScreenModel<TradeInsScreenModel.State>(State()) {

    /**
     * Created with no replay or buffer, so events emitted while nothing collects are dropped, and
     * emit suspends until every active collector has taken the event.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    private fun downloadPdf(buybacks: List<BuyBack>, destinationPath: String) {
        screenModelScope.launchDefault {
            // The state is read once when the coroutine starts, so later state changes do not
            // affect a download already running.
            downloadPdfCoroutine(buybacks, state.value, destinationPath, eventsMutableFlow)
        }
    }

    fun toggleDownloadPdfDialog(show: Boolean) {
        mutableState.update {
            it.copy(showDownloadPdfDialog = show)
        }
    }

    private fun printLabels(buybacks: List<BuyBack>) {
        screenModelScope.launchDefault {
            val printers = utilRepository.getPrinterSettings()
            // Only a label printer flagged as default is used; if several are flagged, the first
            // in the saved list wins.
            val printer = printers.firstOrNull { it.type == PrinterType.LABEL && it.default }

            // The country code falls back to "US" when the store has none. If no settings come
            // back, useAdcentralServices becomes false.
            val settings = tradeInsRepository.getTradeInSettings(
                state.value.organization.id,
                state.value.store.country?.code ?: "US"
            )

            if (printer == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.printing_cannot_completed.localized(),
                        NotificationType.WARNING
                    )
                )
            } else {
                // A saved printer is not enough: its id must match a currently discovered device
                // that reports connected, or nothing is printed.
                val foundPrinters = Printers.lookPrinters()
                val device = foundPrinters.firstOrNull { it.id == printer.id }
                if (device == null || !device.connected) {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.make_sure_printer_connected.localized(),
                            NotificationType.WARNING
                        )
                    )
                } else {
                    // Each buyback has its own try, so one failed label emits one ERROR
                    // notification and the loop moves on to the next.
                    buybacks.forEach { buyback ->
                        try {
                            // Uses the machine's time zone: month/day/year with a trailing period,
                            // then a 12-hour clock with AM/PM.
                            val formattedDate = buyback.createdAt
                                .toJavaInstant()
                                .atZone(ZoneId.systemDefault())
                                .format(DateTimeFormatter.ofPattern("MM/dd/yyyy. hh:mm a"))
                            val testResult = getLastTestResponse(buyback.testId)
                            val data = PrintBuybackModel(
                                id = buyback.uuid.uppercase(),
                                createdAt = formattedDate,
                                grade = buyback.grade,
                                cost = buyback.cost,
                                store = state.value.store,
                                deviceBasicInfo = when (testResult) {
                                    is DeviceTest.Android -> {
                                        testResult.deviceBasicInfo
                                    }
                                    is DeviceTest.IOS -> {
                                        // Underscores in the iOS enclosure colour become spaces,
                                        // e.g. "space_gray" prints as "space gray".
                                        testResult.deviceBasicInfo.copy(
                                            enclosureColor = testResult.deviceBasicInfo.enclosureColor?.replace("_", " ")
                                        )
                                    }
                                    else -> {
                                        // Any other test result, including none, prints with empty
                                        // device info.
                                        DeviceBasicInfo()
                                    }
                                },
                                testResultStatus = getResultStatus(testResult, buyback),
                                createdAtBuyback = buyback.createdAt,
                                guaranteedPriceUntil = buyback.guaranteedPriceUntil,
                                accountNumber = "",
                                carrierStatus = buyback.carrierStatus,
                                tradeInGradingMode = state.value.organization.tradeinGradingMode,
                                useAdcentralServices = settings?.useAdcentralServices ?: false,
                                imeiStatus = buyback.imeiStatus
                            )
                            // The file name uses the uppercased uuid, so each buyback in a batch
                            // gets its own file.
                            val file = "${Resources.temp}/Trade-In-Label-${data.id}.pdf"
                            // Only the three label widths build a label here; other paper sizes
                            // skip straight to printing.
                            when (printer.paperSize) {
                                PrinterPaperSize.LABEL_59MM -> {
                                    Pdf.createBuybackLabel59mm(
                                        buyback = data,
                                        printer = printer
                                    )
                                }
                                PrinterPaperSize.LABEL_29MM -> {
                                    Pdf.createBuybackLabel29mm(
                                        buyback = data,
                                        printer = printer
                                    )
                                }
                                PrinterPaperSize.LABEL_19MM -> {
                                    Pdf.createBuybackLabel19mm(
                                        buyback = data,
                                        printer = printer
                                    )
                                }
                                else -> {}
                            }
                            Printers.printPDF(file, printer)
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
        }
    }
}
