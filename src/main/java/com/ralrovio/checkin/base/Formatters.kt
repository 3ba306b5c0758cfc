/*
 * Formats prices and instants for display. Every instant is converted to the system default zone
 * and formatted with the US locale, so month names and AM/PM stay English on any machine.
 */
package com.ralrovio.checkin.base

import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The number with two decimals, as prices are shown. */
fun Number.format2Decimals(): String = String.format(Locale.US, "%.2f", toDouble())

fun format2Decimals(value: Double): String = value.format2Decimals()

/**
 * This is the shared helper behind every date pattern in this file.
 */
private fun Instant.format(pattern: String): String =
    toJavaInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern, Locale.US))

/** Date and time, as the tables show them: "Mar 05, 2024 02:30 PM". */
fun formatLongV2(instant: Instant): String = instant.format("MMM dd, yyyy hh:mm a")

/** "03/05/2024" */
fun Instant.formatShortV6(): String = format("MM/dd/yyyy")

/** The day with its suffix: "Mar 5th, 2024". */
fun Instant.formatSuffixShort(): String {
    val day = toJavaInstant().atZone(ZoneId.systemDefault()).dayOfMonth
    // Days 11 to 13 take "th" even though they end in 1 to 3. Day 21 gives "st", day 22 gives
    // "nd", and day 3 gives "rd".
    val suffix = if (day in 11..13) "th" else when (day % 10) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }
    // The suffix is quoted inside the pattern, so its letters are printed as text rather than read
    // as pattern letters such as d or h.
    return format("MMM d'$suffix', yyyy")
}

/** "03/05/2024" */
fun formatBasic(instant: Instant): String = instant.formatShortV6()

/** "05/03/2024", as Italian stores print dates. */
fun formatDayMonthYear(instant: Instant): String = instant.format("dd/MM/yyyy")
/** The number rounded to two decimals, as prices are kept. */
fun Double.roundDecimal(): Float = (Math.round(this * 100) / 100.0).toFloat()

/** Date and time, as the tables show them: "Mar 05, 2024 02:30 PM". */
fun Instant.formatLong(): String = formatLongV2(this)
