package com.ralrovio.checkin.keyvalue

import androidx.compose.runtime.Composable

/** The value that an enclosing [CompositionLocalProvider] gives under [key], or null if none does. */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T> compositionLocalValue(key: CompositionLocalKey<T>): T? =
    LocalCompositionLocalValues.current.values[key] as T?

/** The value given under this key, or null if no enclosing [CompositionLocalProvider] gives one. */
@JvmName("compositionLocalValueOf")
@Composable
fun <T> CompositionLocalKey<T>.compositionLocalValue(): T? = compositionLocalValue(this)
