/*
 * Exports one PDF per buyback. Each buyback is rendered to a temporary file through the screen
 * model, then copied to the chosen destination. Errors are caught per buyback, so a failure emits
 * an error notification and the loop goes on with the rest.
 */
package com.ralrovio.tradeins.buybacks

import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.pdf.Pdf

internal class DownloadPdfJob(
    val buybacks: List<BuyBack>,
    val model: TradeInsScreenModel,
    val destinationPath: String,
) {

    suspend fun run(){
        buybacks.forEach { buyback ->
            try {
                val filePath = buyback.printBuyBackPdf()
                // With several buybacks, each gets its own file name: "/out/report.pdf" with uuid
                // "a1" becomes "/out/report-a1.pdf". A single buyback uses the path as given.
                val path = if (buybacks.size == 1) destinationPath else destinationPath.replace(
                    ".pdf",
                    "-${buyback.uuid}.pdf"
                )
                Pdf.saveReportPDF(filePath, path)
            } catch (e: Throwable) {
                model.eventsMutableFlow.emit(
                    TradeInsScreenModel.Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.error_downloading_report.localized(),
                        type = NotificationType.ERROR
                    )
                )
            }
        }
    }

    private suspend fun BuyBack.printBuyBackPdf(): String {
        val filePath = Resources.temp + "/Trade-In-${uuid}.pdf"
        model.createBuybackPdf(this, filePath)
        return filePath
    }

}
