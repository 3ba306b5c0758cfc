package com.ralrovio.tradeins.summary

import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.localization.two.AR
import com.ralrovio.checkin.model.NotificationType
import kotlinx.coroutines.flow.update

/**
 * Order is server grade update, feed entry, local state, then feed reload; the guaranteed price is
 * passed unchanged.
 */
internal suspend fun SummaryScreenModel.applyGradeOverride(
  data: SummaryScreenModel.State,
  grade: TradeinGradingTypes,
  ruling: String,
) {
  // Update the grade on the server
  tradeInsRepository.updateTradeInGrade(data.buyback.id, grade.name, data.buyback.guaranteedPrice)

  // Record the grade override in the trade-in activity feed
  val notification = BuyBackActivityFeedItem.ManagerOverrideGrading(
    oldGrade = data.buyback.grade?.toString() ?: "",
    newGrade = grade.name,
    oldPrice = data.buyback.guaranteedPrice,
    newPrice = data.buyback.guaranteedPrice,
    ruling = ruling,
  )
  tradeInsRepository.createBuyBackActivityFeed(data.buyback.id, notification, state.value.user.id, data.store.id)
  // Built from the passed data snapshot; closes the dialog and resets the feed to its first page,
  // where the new entry is.
  mutableState.update {
    it.copy(
      buyback = data.buyback.copy(
        grade = grade,
      ),
      feedOffset = 0,
      showGradeOverrideForm = false,
    )
  }

  // Refresh the activity feed
  getActivityFeedData(data.buyback.id)
  // Success is shown only after the feed reload returns.
  eventsMutableFlow.emit(
    SummaryScreenModel.Events.Notification(
      title = AR.strings.tradein_updated.localized(),
      message = AR.strings.grading_was_updated.localized(),
      type = NotificationType.SUCCESS,
    ),
  )
}
