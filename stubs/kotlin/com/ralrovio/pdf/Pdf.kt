// Stands in for the program's PDF library: writes real PDF files through PDFBox (trade-in labels of
// 59, 29 and 19 mm, the trade-in PDF, the trade-ins summary report) and saves a report to a chosen
// path. The pages list the fields of the model they are given, one "name: value" line each.
package com.ralrovio.pdf

import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.PrintBuyBackVoucherModel
import com.ralrovio.checkin.model.PrintBuybackModel
import com.ralrovio.checkin.model.PrintBuybackSummaryModel
import com.ralrovio.checkin.model.PrinterSetting
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.io.File
import java.lang.reflect.Modifier

object Pdf {
    private const val MM = 72f / 25.4f

    /** Writes the 59 mm label to `<temp>/Trade-In-Label-<id>.pdf`, where the printers read it. */
    fun createBuybackLabel59mm(buyback: PrintBuybackModel, printer: PrinterSetting) = writeLabel(buyback, 59f, 8)

    fun createBuybackLabel29mm(buyback: PrintBuybackModel, printer: PrinterSetting) = writeLabel(buyback, 29f, 4)

    fun createBuybackLabel19mm(buyback: PrintBuybackModel, printer: PrinterSetting) = writeLabel(buyback, 19f, 2)

    fun createBuybackPDF(path: String, data: PrintBuybackModel) =
        write(File(path), PDRectangle.LETTER, 10f, listOf("Trade-In ${data.id}") + lines(data))

    fun createTradeinVoucherPDF(path: String, data: PrintBuyBackVoucherModel) =
        write(File(path), PDRectangle.LETTER, 10f, listOf("Trade-In Voucher") + lines(data))

    /** Writes the summary report to `<temp>/Trade-Ins-Summary-Report.pdf`. */
    fun createBuybackSummary(data: PrintBuybackSummaryModel, printer: PrinterSetting) =
        write(File(Resources.temp, "Trade-Ins-Summary-Report.pdf"), PDRectangle.LETTER, 10f, listOf("Trade-Ins Summary Report") + lines(data))

    /** Copies a written report from [src] to [dest]. */
    fun saveReportPDF(src: String, dest: String) {
        File(dest).absoluteFile.parentFile?.mkdirs()
        File(src).copyTo(File(dest), overwrite = true)
    }

    private fun writeLabel(buyback: PrintBuybackModel, widthMm: Float, maxLines: Int) {
        val text = (listOf("BB-${buyback.id}") + lines(buyback)).take(maxLines)
        val fontSize = widthMm / 59f * 7f
        val size = PDRectangle(widthMm * MM, (maxLines + 1) * fontSize * 1.3f + 4 * MM)
        write(File(Resources.temp, "Trade-In-Label-${buyback.id}.pdf"), size, fontSize, text)
    }

    /** One line per field with a value: lists give one line per item, text is cut into lines. */
    private fun lines(model: Any): List<String> = fields(model).flatMap { (name, value) ->
        when (value) {
            null, is ByteArray -> emptyList()
            is Collection<*> -> if (value.isEmpty()) emptyList() else listOf("$name:") + value.map { "  " + describe(it) }
            is Map<*, *> -> if (value.isEmpty()) emptyList() else listOf("$name:") + value.map { "  ${it.key}: ${it.value}" }
            else -> describe(value).takeIf { it.isNotBlank() }?.let { text ->
                "$name: ${text.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ")}".chunked(90)
            } ?: emptyList()
        }
    }

    private fun fields(model: Any): List<Pair<String, Any?>> =
        model.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.map {
            it.isAccessible = true
            it.name to it.get(model)
        }

    private fun describe(value: Any?): String = when {
        value == null -> ""
        value.javaClass.name.startsWith("com.") && !value.javaClass.isEnum ->
            fields(value).filter { it.second != null }.joinToString(", ") { "${it.first}=${it.second}" }
        else -> value.toString()
    }

    private fun write(file: File, size: PDRectangle, fontSize: Float, text: List<String>) {
        file.absoluteFile.parentFile?.mkdirs()
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        val margin = minOf(36f, size.width / 12)
        val lineHeight = fontSize * 1.3f
        PDDocument().use { document ->
            text.chunked(maxOf(1, ((size.height - 2 * margin) / lineHeight).toInt())).forEach { pageLines ->
                val page = PDPage(size)
                document.addPage(page)
                PDPageContentStream(document, page).use { stream ->
                    stream.beginText()
                    stream.setFont(font, fontSize)
                    stream.newLineAtOffset(margin, size.height - margin - fontSize)
                    pageLines.forEach { line ->
                        stream.showText(line.map { if (it in ' '..'~' || it in '\u00a0'..'\u00ff') it else '?' }.joinToString(""))
                        stream.newLineAtOffset(0f, -lineHeight)
                    }
                    stream.endText()
                }
            }
            document.save(file)
        }
    }
}
