/*
 * Tracks whether a screen is open and relays a continue action as a one-shot event. The open and
 * close calls flip isOpen in the observed state, while onContinue emits OnContinue on eventsFlow
 * for collectors to act on.
 */
package com.ralrovio.tradeins.views

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update

class NotPurchasingDeviceScreenModel : StateScreenModel<NotPurchasingDeviceScreenModel.State>(State()) {

    data class State(
        val isOpen: Boolean = false
    )

    sealed class Events {
        data object OnContinue : Events()
    }

    /**
     * With no replay or buffer, an event emitted while nothing collects is dropped, and emit waits
     * on slow collectors.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()


    fun onOpenScreen() {
        mutableState.update {
            it.copy(
                isOpen = true
            )
        }
    }

    fun onCloseScreen() {
        mutableState.update {
            it.copy(
                isOpen = false
            )
        }
    }

    fun onContinue() {
        // emit suspends, so it runs in a coroutine tied to the screen model's lifetime.
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(Events.OnContinue)
        }
    }
}
