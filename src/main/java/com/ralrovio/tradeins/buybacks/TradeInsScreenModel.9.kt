package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradeins.BuyBack
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

@Suppress("unused")
class TradeInsScreenModel : StateScreenModel<TradeInsScreenModel.State>(TradeInsScreenModel.State()) {

    // Channel for one-time events
    private val eventsMutableFlow = MutableSharedFlow<TradeInsScreenModel.Events?>(
        replay = 1,
        extraBufferCapacity = 1,
    )

    // Mutex to prevent concurrent buyback fetches
    private val buybacksMutex = Mutex()

    /**
     * Advances the buyback page offset and fetches the next page.
     * Skipped while another fetch holds the lock; the offset is restored if the fetch fails.
     */
    fun onFetchMoreItems() {
        screenModelScope.launchDefault {
            // tryLock does not wait: a request made while a fetch holds the lock is dropped, not
            // queued.
            if (buybacksMutex.tryLock()) {
                try {
                    // The old offset is kept so a failed fetch can roll back. For example, offset
                    // 20 with limit 10 becomes 30, and goes back to 20 on failure.
                    val previousOffset = state.value.buybackOffset
                    mutableState.update {
                        it.copy(
                            buybackOffset = previousOffset + state.value.buybackLimit,
                        )
                    }
                    val isSuccess = getBuyBacks()
                    if (!isSuccess) {
                        mutableState.update {
                            it.copy(
                                buybackOffset = previousOffset,
                            )
                        }
                    }
                } finally {
                    // Unlocking in finally keeps an exception from leaving the lock held, which
                    // would skip every later fetch.
                    buybacksMutex.unlock()
                }
            }
        }
    }

    fun onOpenBuyback(buyback: BuyBack) {
        screenModelScope.launchDefault {
            mutableState.update {
                it.copy(
                    selectedBuybackUuid = buyback.uuid
                )
            }
            // The selection is stored before the event is emitted. With replay = 1, a collector
            // that subscribes late still receives the last event.
            eventsMutableFlow.emit(TradeInsScreenModel.Events.OnOpenBuyBack(buyback.uuid))
        }
    }

    // region Shipping Details Modal Actions
    /**
     * Opens the shipping details modal for the specified buyback.
     * @param buybackId The ID of the buyback to open shipping details for.
     */
    private fun openShippingDetailsModal(buybackUuid: String, buybackId: Int) {
        mutableState.update {
            it.copy(
                showShippingDetailsModal = true,
                shippingDetailsBuybackId = buybackId,
                shippingDetailsBuybackUuId = buybackUuid
            )
        }
    }

    /**
     * Closes the shipping details modal and clears the form data.
     */
    fun closeShippingDetailsModal() {
        // Clearing the form and the submitting flag here means the next opening starts empty and
        // enabled.
        mutableState.update {
            it.copy(
                showShippingDetailsModal = false,
                shippingDetailsBuybackId = null,
                shippingDetailsBuybackUuId = null,
                trackingNumber = "",
                notes = "",
                isSubmittingShippingDetails = false
            )
        }
    }

    /**
     * Updates the tracking number in the shipping details form.
     * @param trackingNumber The new tracking number.
     */
    fun updateTrackingNumber(trackingNumber: String) {
        mutableState.update {
            it.copy(trackingNumber = trackingNumber)
        }
    }

    /**
     * Updates the notes in the shipping details form.
     * @param notes The new notes.
     */
    fun updateNotes(notes: String) {
        mutableState.update {
            it.copy(notes = notes)
        }
    }

    //endregion
}
