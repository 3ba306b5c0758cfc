/*
 * Sets the produced state to the last test time as local text, or "..." when there is none.
 */
package com.ralrovio.tradeins.test

import androidx.compose.runtime.ProduceStateScope
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant

fun ProduceStateScope<String>.produceTestDate(lastTest: Instant?) {
    value = if (lastTest == null) {
        "..."
    } else {
        // Month, day and hour have no leading zeros; the AM/PM text follows the default locale.
        val formatter =
            DateTimeFormatter.ofPattern("M/d/yyyy. h:mm a").withLocale(Locale.getDefault())
        // Uses the system time zone, so the text changes with the device zone.
        val zonedDateTime =
            lastTest.toJavaInstant().atZone(ZoneId.systemDefault())
        zonedDateTime.format(formatter)
    }
}
