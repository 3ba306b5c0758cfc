/*
 * Pairs the given string with the given flag and returns them as a Pair in that order.
 */
package com.ralrovio.tradeins.purchase

internal class PairWithFlag {
    suspend operator fun invoke(first: String, second: Boolean): Pair<String, Boolean> = first to second
}
