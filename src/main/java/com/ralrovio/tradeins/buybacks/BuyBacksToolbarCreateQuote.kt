/*
 * Invoking an instance calls the model's onCreateQuote, bound to that model once at construction.
 */
package com.ralrovio.tradeins.buybacks

internal class BuyBacksToolbarCreateQuote(model: TradeInsScreenModel) : () -> Unit by model::onCreateQuote
