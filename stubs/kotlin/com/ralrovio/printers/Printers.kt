// Stands in for the program's printer library: the printers come from a settings file, and printing
// copies the PDF into a spool folder of that printer. The folder is the system property
// "ralrovio.printers.dir" (default ~/.ralrovio/printers): printers.json there lists the printers as
// [{"id": "label-1", "name": "Label printer", "connected": true}], and spool/<printer id>/ gets the copies.
package com.ralrovio.printers

import com.ralrovio.checkin.model.PrintInfoModel
import com.ralrovio.checkin.model.PrinterSetting
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

@Serializable
data class FoundPrinter(val id: String, val name: String = id, val connected: Boolean = true)

object Printers {
    private val json = Json { ignoreUnknownKeys = true }

    private val folder: File
        get() = File(System.getProperty("ralrovio.printers.dir") ?: File(System.getProperty("user.home"), ".ralrovio/printers").path)

    /** The printers in printers.json; none when the file is missing. */
    fun lookPrinters(): List<FoundPrinter> = File(folder, "printers.json").takeIf { it.isFile }
        ?.let { json.decodeFromString<List<FoundPrinter>>(it.readText()) } ?: emptyList()

    /** Prints a receipt on a ticket printer: its lines go to the printer's spool folder as a text file. */
    fun printWithSettings(receipt: PrintInfoModel, printer: PrinterSetting, cut: Boolean = true): File {
        val found = lookPrinters().firstOrNull { it.id == printer.id && it.connected }
            ?: throw IllegalStateException("Printer ${printer.id} is not connected")
        val text = with(receipt) {
            listOf(store.name, date, "Order $orderId", customer.name, "${device.brand ?: ""} ${device.modelName ?: ""}".trim(), paymentMethod, price)
        }.filter { it.isNotBlank() }.joinToString("\n", postfix = if (cut) "\n\n" else "\n")
        return File(folder, "spool/${found.id}/${System.currentTimeMillis()}-receipt.txt").apply { parentFile.mkdirs(); writeText(text) }
    }

    /** Copies the PDF at [path] into the spool folder of [printer]; throws when the file or the printer is missing. */
    fun printPDF(path: String, printer: PrinterSetting, fitToPage: Boolean = false, color: Boolean = false): File {
        val found = lookPrinters().firstOrNull { it.id == printer.id && it.connected }
            ?: throw IllegalStateException("Printer ${printer.id} is not connected")
        val source = File(path)
        return source.copyTo(File(folder, "spool/${found.id}/${System.currentTimeMillis()}-${source.name}"))
    }
}
