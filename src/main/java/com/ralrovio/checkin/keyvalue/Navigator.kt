/*
 * Wraps Voyager's navigator in a provider, so every screen it shows can read one keyed value.
 */
package com.ralrovio.checkin.keyvalue

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.NavigatorContent
import cafe.adriel.voyager.navigator.Navigator as VoyagerNavigator

/** A Voyager navigator that starts at [screen] and gives its screens [value] under [key]. */
@Composable
fun <T> Navigator(screen: Screen, key: CompositionLocalKey<T>, value: T, content: NavigatorContent) {
    // The provider sits outside the navigator, so the value lasts across pushes and pops.
    CompositionLocalProvider({ add(key, value) }) {
        VoyagerNavigator(screen, content = content)
    }
}
