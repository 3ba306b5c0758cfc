/*
 * Shows the trade-in "not purchasing device" screen by drawing its screen model's composable,
 * collecting the model's events, and telling the model when the screen enters and leaves
 * composition. A continue event clears the enclosing navigator back to its root screen.
 */
package com.ralrovio.tradeins.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

class NotPurchasingDeviceScreen : Screen {
    override val key = uniqueScreenKey
    @Composable
    override fun Content() {
        val screenModel: NotPurchasingDeviceScreenModel = rememberScreenModel { NotPurchasingDeviceScreenModel() }
        val navigator = LocalNavigator.currentOrThrow
        // With no parent navigator, the current navigator is used, so continuing still pops to a
        // root.
        val parentNavigator = navigator.parent ?: navigator
        // The Unit key starts event collection once, and it is cancelled when the content leaves
        // composition.
        LaunchedEffect(Unit) {
            screenModel.eventsFlow
                .onEach {
                    when (it) {
                        NotPurchasingDeviceScreenModel.Events.OnContinue -> parentNavigator.popUntilRoot()
                    }
                }
                .collect()
        }
        // onOpenScreen runs when the content enters composition, and onCloseScreen runs on
        // disposal, so each open has a matching close.
        DisposableEffect(Unit) {
            screenModel.onOpenScreen()
            onDispose { screenModel.onCloseScreen() }
        }
        screenModel.NotPurchasingDeviceComposable()
    }
}
