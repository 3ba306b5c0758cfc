/*
 * Turns an index-and-item key function into an index-only one over items.
 */
package com.ralrovio.tradeins.quotes

class ItemKeyLambda(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
