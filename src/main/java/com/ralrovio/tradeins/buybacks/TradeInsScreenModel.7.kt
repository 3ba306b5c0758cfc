package com.ralrovio.tradeins.buybacks

import androidx.compose.runtime.internal.StabilityInferred
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TradeInsScreenModel(
    private val tradeInsRepository: TradeInsRepository
) : StateScreenModel<TradeInsScreenModel.State>(TradeInsScreenModel.State()) {

    /**
     * Only one getBuyBacks call runs at a time; later fetches wait on this lock instead of
     * overlapping.
     */
    private val buybacksMutex = Mutex()

    private fun onFetchBuyBacks() {
        screenModelScope.launchDefault {
            buybacksMutex.withLock {
                getBuyBacks()
            }
        }
    }

    // Reloads the last opened buy back and replaces it in the list of buy backs.
    fun onFetchOpenedBuyBack() {
        screenModelScope.launchDefault {
            val uuid = state.value.lastBuybackOpen ?: return@launchDefault
            // With no opened buy back, or when the repository returns null, the state is left
            // unchanged.
            val buyback = tradeInsRepository.getBuyBack(uuid) ?: return@launchDefault

            // The update reads the latest state, so list changes made during the fetch are kept. A
            // buy back no longer in the list is not re-added.
            mutableState.update { currentState ->
                currentState.copy(
                    buyBacks = currentState.buyBacks.map {
                        if (it.uuid == uuid) buyback else it
                    }
                )
            }
        }
    }
}
