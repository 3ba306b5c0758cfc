/*
 * Formats by digit count alone: other characters are dropped first, and any input that does not
 * match comes back unchanged.
 */
package com.ralrovio.checkin.base.util

/** A ten-digit number as "(555) 123-4567"; any other number as it is. */
fun String.formatPhoneNumber(): String {
    val digits = filter { it.isDigit() }
    return if (digits.length == 10) "(${digits.take(3)}) ${digits.substring(3, 6)}-${digits.takeLast(4)}" else this
}
