/*
 * Maps each supported country to its phone calling code and local number length, with one lookup
 * that takes either kind of code.
 */
package com.ralrovio.checkin.server.model

/** Countries with the calling code of their phone numbers and the longest local number. */
enum class Country(val phoneCode: String, val phoneDigits: Int) {
    US("1", 10),
    CA("1", 10),
    MX("52", 10),
    GB("44", 10),
    IT("39", 10),
    ES("34", 9),
    FR("33", 9),
    DE("49", 11);

    companion object {
        /** [code] is a calling code ("+39" or "39") or a country code ("IT"); 0 when unknown. */
        fun getPhoneDigitsByCountryCode(code: String): Int {
            // Surrounding whitespace and one leading plus are dropped, so " +44 " becomes "44".
            val value = code.trim().removePrefix("+")
            // The first match wins, so "1" finds US before CA. "de" matches DE by name and gives
            // 11.
            return entries.firstOrNull { it.phoneCode == value || it.name.equals(value, ignoreCase = true) }?.phoneDigits ?: 0
        }
    }
}
