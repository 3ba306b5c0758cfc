package com.ralrovio.checkin.model

/** A printer that the user chose in the printing settings, and what it prints. */
@kotlinx.serialization.Serializable
data class PrinterSetting(
    val id: String = "",
    val type: PrinterType = PrinterType.PDF,
    val default: Boolean = false,
    val paperSize: PrinterPaperSize = PrinterPaperSize.A4,
)
