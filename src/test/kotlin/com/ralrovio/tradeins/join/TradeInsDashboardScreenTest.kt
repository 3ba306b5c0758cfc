package com.ralrovio.tradeins.join

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.ScreenModelStore
import cafe.adriel.voyager.navigator.Navigator
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.server.signInSeedUser
import com.ralrovio.checkin.ProgramLocals
import com.ralrovio.tradeins.ServerTest
import com.ralrovio.tradeins.TradeInsDashboardScreen
import com.ralrovio.tradeins.TradeInsDashboardScreenModel
import com.ralrovio.tradeins.imei.BuyBackImeiScreenModel
import com.ralrovio.tradeins.selection.BuyBackSelectionScreenModel
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertTrue

/** The dashboard as the start shows it: a customer picked for the selected trade-in opens its next step. */
class TradeInsDashboardScreenTest : ServerTest() {

    /** The screen models that the composed screens keep (Voyager holds them in an internal store). */
    private fun screenModels(): Collection<ScreenModel> =
        (ScreenModelStore::class.java.getMethod("getScreenModels").invoke(ScreenModelStore) as Map<*, *>)
            .values.filterIsInstance<ScreenModel>()

    /** Picks a customer for a new trade-in in the dashboard and answers the screen models that then exist. */
    private fun pickCustomer(mode: TradeinModes): List<ScreenModel> {
        server.tradeInSettings.replaceAll { it.copy(tradeinMode = mode) }
        val buyBack = addBuyBack()
        val before = screenModels().toSet()
        val scene = ImageComposeScene(1440, 900, Density(1f)) {
            ProgramLocals(server, signInSeedUser(server), logOut = {}) {
                Navigator(TradeInsDashboardScreen(CheckinFeatureTypes.BUYBACK))
            }
        }
        try {
            scene.render()
            val dashboard = screenModels().filterIsInstance<TradeInsDashboardScreenModel>()
                .single { it !in before }
            dashboard.selectedBuyBack.value = buyBack.uuid
            runBlocking { dashboard.customersFlow.emit(server.customers.first()) }
            repeat(3) { scene.render() }
            return screenModels().filter { it !in before }
        } finally {
            scene.close()
        }
    }

    @Test
    fun `in MANUAL mode the picked customer leads to the IMEI check`() {
        val models = pickCustomer(TradeinModes.MANUAL)
        assertTrue(models.any { it is BuyBackImeiScreenModel })
        assertTrue(models.none { it is BuyBackSelectionScreenModel })
    }

    @Test
    fun `in the other modes the picked customer leads to the device selection`() {
        val models = pickCustomer(TradeinModes.AUTOMATED_IOS)
        assertTrue(models.any { it is BuyBackSelectionScreenModel })
        assertTrue(models.none { it is BuyBackImeiScreenModel })
    }
}
