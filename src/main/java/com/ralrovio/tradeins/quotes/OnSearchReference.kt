/*
 * A function object that passes each search query straight to the model's onSearch.
 */
package com.ralrovio.tradeins.quotes

internal class OnSearchReference(
    private val model: BuyBackQuotesScreenModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        model.onSearch(query)
    }
}
