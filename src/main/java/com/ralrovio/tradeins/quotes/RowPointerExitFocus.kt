/*
 * A pointer handler that clears a row's focus by writing false into the given MutableState, the
 * opposite of RowPointerEnterFocus.
 */
package com.ralrovio.tradeins.quotes

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

internal class RowPointerExitFocus(
    private val focusedState: MutableState<Boolean>
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    override fun invoke(
        scope: AwaitPointerEventScope,
        event: PointerEvent
    ) {
        // The event details are ignored, and writing false again leaves a row that is already
        // unfocused as it was.
        focusedState.value = false
    }
}
