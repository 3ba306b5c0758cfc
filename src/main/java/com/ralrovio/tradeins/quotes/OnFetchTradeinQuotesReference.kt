/*
 * A no-argument function object that triggers the model's onFetchTradeinQuotes.
 */
package com.ralrovio.tradeins.quotes

internal class OnFetchTradeinQuotesReference(
    private val model: BuyBackQuotesScreenModel
) : () -> Unit {
    override fun invoke() {
        model.onFetchTradeinQuotes()
    }
}
