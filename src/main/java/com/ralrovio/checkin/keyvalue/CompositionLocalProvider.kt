/*
 * Stacks key-value pairs for nested composables. Each provider copies the enclosing map, applies
 * its own additions to the copy and provides that copy, so an inner key shadows an outer one
 * without changing it.
 */
package com.ralrovio.checkin.keyvalue

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider as ComposeCompositionLocalProvider

/**
 * Gives [content] the values that [values] adds, on top of those that the enclosing providers give;
 * [compositionLocalValue] reads them.
 */
@Composable
fun CompositionLocalProvider(values: CompositionLocalValues.() -> Unit, content: @Composable () -> Unit) {
    // Copying first matters: the values are a mutable map, and adding into the enclosing one would
    // leak entries into sibling subtrees.
    val merged = CompositionLocalValues(LocalCompositionLocalValues.current.values.toMutableMap()).apply(values)
    ComposeCompositionLocalProvider(LocalCompositionLocalValues provides merged, content = content)
}
