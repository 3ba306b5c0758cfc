package com.ralrovio.checkin.base

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import cafe.adriel.voyager.navigator.Navigator

/** Gives [content] a [LocalPop] that goes back one screen in [navigator]. */
@Composable
fun withLocalPop(navigator: Navigator, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalPop provides { navigator.pop() }, content = content)
}
