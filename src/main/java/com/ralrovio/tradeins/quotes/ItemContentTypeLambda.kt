/*
 * Gives a null content type for every index; out-of-range indexes throw.
 */
package com.ralrovio.tradeins.quotes

class ItemContentTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = when (items[index]) {
        else -> null
    }
}
