/*
 * A function object that forwards a TradeinQuote, which may be null, to the model's
 * onTradeinQuoteDetails.
 */
package com.ralrovio.tradeins.quotes

import com.adcentral.client.model.tradeins.TradeinQuote

internal class OnTradeinQuoteDetailsReference(
    private val model: BuyBackQuotesScreenModel
) : (TradeinQuote?) -> Unit {
    /**
     * A null quote is passed through unchanged, not filtered out.
     */
    override fun invoke(quote: TradeinQuote?) {
        model.onTradeinQuoteDetails(quote)
    }
}
