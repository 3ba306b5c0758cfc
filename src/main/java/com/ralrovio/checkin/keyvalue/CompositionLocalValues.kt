/*
 * Holds the map that providers fill and readers index. The local's default is an empty set, so a
 * read with no provider above gives null.
 */
package com.ralrovio.checkin.keyvalue

import androidx.compose.runtime.compositionLocalOf

/** The key-value pairs that the enclosing [CompositionLocalProvider]s give; [add] sets one. */
data class CompositionLocalValues(internal val values: MutableMap<CompositionLocalKey<*>, Any?> = mutableMapOf()) {
    /**
     * A second add under the same key replaces the earlier value.
     */
    fun <T> add(key: CompositionLocalKey<T>, value: T) {
        values[key] = value
    }
}

internal val LocalCompositionLocalValues = compositionLocalOf { CompositionLocalValues() }
