/*
 * Waits 300 ms, then requests focus, logging any exception instead of letting it propagate.
 */
package com.ralrovio.tradeins.buybacks

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.ralrovio.logger.logger
import kotlinx.coroutines.delay

internal suspend fun requestCancelationFocus(
    focusRequester: MutableState<FocusRequester>,
) {
    delay(300)
    try {
        // The state is read after the delay, so a requester swapped in meanwhile is the one that
        // gets focus.
        focusRequester.value.requestFocus()
    } catch (e: Exception) {
        logger.i(e)
    }
}
