/*
 * Looks up a customer's trade-in quotes and records one of them as a quote entry in the current
 * buyback's activity feed. Buyback, store and user are read from the screen model's live state
 * when the feed entry is created.
 */
package com.ralrovio.tradeins.test

import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.server.model.customer.CustomerResult

internal class CustomerQuoteFeedJob(
    private val screenModel: TestThisDeviceScreenModel,
    private val result: CustomerResult,
) {
    suspend fun execute() {
        // The cast throws if the result is not a Success, so callers must pass only a successful
        // lookup.
        val tradeinQuotes = screenModel.tradeInsRepository.getQuotesForCustomer(
            customerId = (result as CustomerResult.Success).customer.id,
        )
        // A null list gets an error notification. The safe calls below then turn it into a silent
        // return.
        if (tradeinQuotes == null) {
            screenModel.eventsMutableFlow.emit(
                TestThisDeviceScreenModel.Events.Notification(
                    title = MR.strings.unexpected_error.localized(),
                    message = MR.strings.something_went_wrong_oops.localized(),
                    type = NotificationType.ERROR,
                ),
            )
        }

        // With a quote id set, only a matching quote is used. If nothing matches, the job returns
        // rather than falling back to the first quote.
        val tradeinQuote = if (screenModel.quoteId != null) {
            tradeinQuotes?.firstOrNull { it.id == screenModel.quoteId }
        } else {
            tradeinQuotes?.firstOrNull()
        } ?: return

        // The feed item carries an empty IMEI or serial number string.
        screenModel.tradeInsRepository.createBuyBackActivityFeed(
            buybackId = screenModel.state.value.buyBack.id,
            item = BuyBackActivityFeedItem.Quote(
                merchantId = screenModel.state.value.store.id,
                quoteId = tradeinQuote.id,
                imeiSerialNumber = "",
                buyBackId = screenModel.state.value.buyBack.id,
            ),
            userId = screenModel.state.value.user.id,
            storeId = screenModel.state.value.store.id,
        )
    }
}
