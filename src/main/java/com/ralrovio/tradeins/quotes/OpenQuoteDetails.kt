/*
 * Binds one quote row to a details callback, which gives a no-argument action that reports that
 * row.
 */
package com.ralrovio.tradeins.quotes

import com.adcentral.client.model.tradeins.TradeinQuote

internal class OpenQuoteDetails(
    private val onQuoteDetails: (TradeinQuote) -> Unit,
    private val row: TradeinQuote
) : () -> Unit {
    override fun invoke() {
        // The row is fixed when the object is built, so every call sends that same quote.
        onQuoteDetails(row)
    }
}
