/*
 * The paper sizes a printer setting can name: three label widths and A4.
 */
package com.ralrovio.checkin.model

enum class PrinterPaperSize {
    LABEL_59MM, LABEL_29MM, LABEL_19MM, A4
}
