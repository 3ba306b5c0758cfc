/*
 * Provides a back action that falls through to the parent navigator.
 */
package com.ralrovio.checkin.base

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import cafe.adriel.voyager.navigator.Navigator

/** Gives [content] a [LocalPop] that goes back one screen in [navigator], or in its parent at its first screen. */
@Composable
fun withLocalPop(navigator: Navigator, content: @Composable () -> Unit) {
    // pop returns false at the first screen, so the parent is popped instead. With no parent,
    // nothing happens.
    CompositionLocalProvider(LocalPop provides { if (!navigator.pop()) navigator.parent?.pop() }, content = content)
}
