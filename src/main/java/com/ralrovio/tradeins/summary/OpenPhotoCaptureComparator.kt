/*
 * Orders strings by plain natural String comparison, delegating to compareValues.
 */
package com.ralrovio.tradeins.summary

class OpenPhotoCaptureComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return compareValues(a, b)
    }
}
