/*
 * Invoking an instance calls the model's onSummaryPrint, bound through function-type delegation
 * when the instance is built.
 */
package com.ralrovio.tradeins.buybacks

internal class BuyBacksFooterSummaryPrint(model: TradeInsScreenModel) : () -> Unit by model::onSummaryPrint
