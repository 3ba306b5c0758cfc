/*
 * Reloads the buyback for the state's uuid; a null result leaves the state unchanged.
 */
package com.ralrovio.tradeins.summary

import kotlinx.coroutines.flow.update

internal suspend fun SummaryScreenModel.loadBuyBack() {
  tradeInsRepository.getBuyBack(state.value.buybackUuid)?.let { buyBack ->
    mutableState.update { it.copy(buyback = buyBack) }
  }
}
