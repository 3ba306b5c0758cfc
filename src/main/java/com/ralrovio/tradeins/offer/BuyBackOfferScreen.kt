/*
 * Shows a buy-back offer: builds a screen model from the constructor values plus the store and
 * repository from composition locals, then hands it and a notification host to
 * BuyBackOfferComposable. An effect collects the model's events, popping this screen on continue
 * and showing notifications.
 */
package com.ralrovio.tradeins.offer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.ralrovio.checkin.base.LocalStore
import com.ralrovio.checkin.base.uiControls.NotificationHostState
import com.ralrovio.tradeins.LocalTradeInsRepository

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

class BuyBackOfferScreen(
    private val buybackUuid: String,
    private val carrierLockStatusFromApi: String,
    private val suggestedPrice: Float
) : Screen {

    /**
     * uniqueScreenKey gives each instance its own key, so two offer screens with equal arguments
     * do not share a remembered screen model.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {

        val tradeInsRepository = LocalTradeInsRepository.current

        val store = LocalStore.currentOrThrow

        // The lambda runs only when no model is held for this screen's key, so recompositions
        // reuse the first model and its captured values.
        val screenModel = rememberScreenModel {
            BuyBackOfferScreenModel(
                buybackUuid = buybackUuid,
                carrierLockStatusFromApi = carrierLockStatusFromApi,
                suggestedPrice = suggestedPrice,
                store = store,
                tradeInsRepository = tradeInsRepository
            )
        }

        val notificationHostState = remember { NotificationHostState() }

        val navigator = LocalNavigator.currentOrThrow

        // Reacts to one-off events emitted by the screen model
        LaunchedEffect(Unit) {
            screenModel.eventsFlow.onEach {
                when (it) {
                    is BuyBackOfferScreenModel.Events.OnContinue -> {
                        navigator.pop()
                    }
                    is BuyBackOfferScreenModel.Events.Notification -> {
                        notificationHostState.showNotification(it.title, it.message, it.type)
                    }
                }
            }.collect()
        }

        BuyBackOfferComposable(screenModel, notificationHostState)
    }
}
