/*
 * Draws the navigator's current screen through a crossfade whenever the top of the stack changes.
 */
package com.ralrovio.checkin.base

import androidx.compose.animation.Crossfade
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator

/** Shows the top screen of [navigator] through [content], fading from one screen to the next. */
@Composable
fun AdCentralScreenTransition(navigator: Navigator, content: @Composable (Screen) -> Unit) {
    // saveableState scopes each screen's saved state by screen, so the outgoing and incoming
    // screens keep separate state while both are drawn during the fade.
    Crossfade(targetState = navigator.lastItem) { screen ->
        navigator.saveableState("transition", screen) {
            content(screen)
        }
    }
}
