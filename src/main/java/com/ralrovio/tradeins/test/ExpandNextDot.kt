/*
 * Moves a dot indicator one step by shrinking the current dot and growing the next one at the same
 * time.
 */
package com.ralrovio.tradeins.test

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Returns only after both child animations end, because coroutineScope waits for its children;
 * cancelling the caller cancels both.
 */
internal suspend fun expandNextDot(
    currentDotAnimatable: Animatable<Float, AnimationVector1D>,
    initialDotSizePx: Float,
    shrinkDuration: Int,
    nextDotAnimatable: Animatable<Float, AnimationVector1D>,
    expandedDotSizePx: Float,
    expandDuration: Int,
    nextDotIndex: Int,
    currentIndexState: MutableState<Int>,
) = coroutineScope {
    launch {
        currentDotAnimatable.animateTo(
            targetValue = initialDotSizePx,
            animationSpec = tween(durationMillis = shrinkDuration),
        )
    }
    launch {
        nextDotAnimatable.animateTo(
            targetValue = expandedDotSizePx,
            animationSpec = tween(durationMillis = expandDuration),
        )
        // The index changes only after the expand finishes, not the shrink; if the coroutine is
        // cancelled mid-expand, the index stays unchanged.
        currentIndexState.value = nextDotIndex
    }
}
