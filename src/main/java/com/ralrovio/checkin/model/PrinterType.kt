/*
 * The kinds of printer a setting can name: ticket, label or PDF.
 */
package com.ralrovio.checkin.model

enum class PrinterType {
    TICKET, LABEL, PDF
}
