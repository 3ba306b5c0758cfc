/*
 * Marks the selected buyback as sold elsewhere by updating its status through the repository. On
 * success it writes a status-change entry and a sale entry to the buyback's activity feed, then
 * resets the filters. On failure it emits an error notification instead. In every case, including
 * when nothing is selected, it then closes the modal and clears the selection.
 */
package com.ralrovio.tradeins.buybacks

import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.getColor
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType

internal class SoldElseWhereJob(
    private val model: TradeInsScreenModel,
    private val whereDid: String,
    private val howMuch: Double,
) {
    suspend fun run() {
        model.state.value.tradeInSelectedProcess?.let { buyBack ->
            val statusUpdated = model.tradeInsRepository.updateBuyBackStatus(buyBack.uuid,
                TradeinStatusModes.SOLD_ELSEWHERE)
            // A null result means the status update failed, and no feed entries are written.
            if (statusUpdated == null) {
                model.eventsMutableFlow.emit(
                    TradeInsScreenModel.Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.failed_update_status.localized(),
                        type = NotificationType.ERROR
                    )
                )
            } else {
                // The previous status and its color are read from the selection in the current
                // model state. The new status is always SOLD_ELSEWHERE with that mode's color.
                model.tradeInsRepository.createBuyBackActivityFeed(
                    model.state.value.tradeInSelectedProcess!!.id,
                    BuyBackActivityFeedItem.StatusLog(
                        previousStatus = model.state.value.tradeInSelectedProcess!!.status.name,
                        previousStatusColor = model.state.value.tradeInSelectedProcess!!.status.getColor()
                            .toInt(),
                        newStatus = "SOLD_ELSEWHERE",
                        newStatusColor = TradeinStatusModes.SOLD_ELSEWHERE.getColor().toInt(),
                        storeId = model.state.value.tradeInSelectedProcess!!.storeId,
                    ),
                    model.state.value.user.id,
                    model.state.value.tradeInSelectedProcess!!.storeId
                )
                // This second feed entry records where the device was sold and for how much, using
                // the values passed to the constructor.
                model.tradeInsRepository.createBuyBackActivityFeed(
                    model.state.value.tradeInSelectedProcess!!.id,
                    BuyBackActivityFeedItem.SoldElseWhere(
                        storeId = model.state.value.tradeInSelectedProcess!!.storeId,
                        soldTo = whereDid,
                        amount = howMuch,
                    ),
                    model.state.value.user.id,
                    model.state.value.tradeInSelectedProcess!!.storeId
                )
                model . onResetFilters ()
            }
        }

        // Runs after the feed writes, with no condition, so the modal closes even when no buyback
        // was selected or the update failed.
        model.updateState {
            it.copy(showSoldElseWhereModal = false, tradeInSelectedProcess = null)
        }
    }
}
