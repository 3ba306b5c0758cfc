/*
 * Renders TradeInsDashboardScreen headlessly in an ImageComposeScene, inside ProgramLocals bound
 * to the test server and the signed-in seed user. Voyager keeps screen models in a global store.
 * The tests snapshot that store before composing, so the models that appear afterwards show which
 * screens opened. Picking a customer means selecting a trade-in, emitting the customer on the
 * dashboard's flow and rendering again so that navigation takes effect. The trade-in mode in the
 * server's settings decides whether the next step is the IMEI check or the device selection. The
 * last test walks through a whole trade-in, cancels it and starts the next one.
 */
package com.ralrovio.tradeins.join

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.ScreenModelStore
import cafe.adriel.voyager.navigator.Navigator
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.server.signInSeedUser
import com.ralrovio.checkin.ProgramLocals
import com.ralrovio.tradeins.ServerTest
import com.ralrovio.tradeins.TradeInsDashboardScreen
import com.ralrovio.tradeins.TradeInsDashboardScreenModel
import com.ralrovio.tradeins.buybacks.TradeInsScreenModel
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel
import com.ralrovio.tradeins.imei.BuyBackImeiScreenModel
import com.ralrovio.tradeins.selection.BuyBackSelectionScreenModel
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The dashboard as the start shows it: a customer picked for the selected trade-in opens its next step. */
class TradeInsDashboardScreenTest : ServerTest() {
    /**
     * JUnit gives each test a fresh folder; the last test points devices.dir at it so a device
     * file written there counts as a connected device.
     */
    @TempDir
    lateinit var devices: File


    /** The screen models that the composed screens keep (Voyager holds them in an internal store). */
    private fun screenModels(): Collection<ScreenModel> =
        (ScreenModelStore::class.java.getMethod("getScreenModels").invoke(ScreenModelStore) as Map<*, *>)
            .values.filterIsInstance<ScreenModel>()

    /** Picks a customer for a new trade-in in the dashboard and answers the screen models that then exist. */
    private fun pickCustomer(mode: TradeinModes): List<ScreenModel> {
        // Every settings entry is switched to the wanted mode before the screen is composed.
        server.tradeInSettings.replaceAll { it.copy(tradeinMode = mode) }
        val buyBack = addBuyBack()
        // Models left in the global store by earlier tests are excluded by comparing against this
        // snapshot.
        val before = screenModels().toSet()
        val scene = ImageComposeScene(1440, 900, Density(1f)) {
            ProgramLocals(server, signInSeedUser(server), logOut = {}) {
                Navigator(TradeInsDashboardScreen(CheckinFeatureTypes.BUYBACK))
            }
        }
        try {
            // The first frame composes the dashboard and creates its model; single throws if no
            // new dashboard model or several appear.
            scene.render()
            val dashboard = screenModels().filterIsInstance<TradeInsDashboardScreenModel>()
                .single { it !in before }
            // The trade-in is selected before the customer is emitted, so the customer is taken
            // for this trade-in.
            dashboard.selectedBuyBack.value = buyBack.uuid
            runBlocking { dashboard.customersFlow.emit(server.customers.first()) }
            // Further frames let the navigation run and the next screen compose its model.
            repeat(3) { scene.render() }
            return screenModels().filter { it !in before }
        } finally {
            // The scene is closed even when a lookup above throws.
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

    @Test
    fun `a trade-in cancelled on its device test leaves for the dashboard's list, where the next one gets its own customer`() {
        // Writing ios.json into this folder makes an iPhone appear to be connected.
        System.setProperty("devices.dir", devices.path)
        File(devices, "ios.json").writeText("""{"basicInfo": {"udid": "ios-1", "imei": "356000000000001", "modelName": "iPhone 13"}}""")
        server.credits[organization.id] = 100
        filterToday()
        val before = screenModels().toSet()
        val scene = ImageComposeScene(1440, 900, Density(1f)) {
            ProgramLocals(server, signInSeedUser(server), logOut = {}) {
                Navigator(TradeInsDashboardScreen(CheckinFeatureTypes.BUYBACK))
            }
        }
        // Frames are rendered at the time elapsed since this point, so animated transitions
        // advance with the wall clock.
        val start = System.nanoTime()
        /** Renders frames at the clock's time for [millis], so that the screens' transitions end. */
        fun renderFor(millis: Long) = repeat((millis / 50).toInt()) { scene.render(System.nanoTime() - start); Thread.sleep(50) }
        /** Renders until [found] answers, up to 20 s, and then until the transition it started ends. */
        fun <T : Any> renderUntil(found: () -> T?): T {
            // Polls every 50 ms. Once a value is found, it renders another 600 ms so the
            // transition has finished before the caller acts; after 20 s it fails.
            val deadline = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < deadline) {
                renderFor(50)
                found()?.let { renderFor(600); return it }
            }
            error("not reached in 20 s")
        }
        // A lambda, so every call reads the store afresh.
        val newModels = { screenModels().filter { it !in before } }
        try {
            val dashboard = renderUntil { newModels().filterIsInstance<TradeInsDashboardScreenModel>().singleOrNull() }
            // The list is ready once it knows the cost of a trade-in.
            val list = renderUntil { newModels().filterIsInstance<TradeInsScreenModel>().singleOrNull()?.takeIf { it.state.value.tradeInCost > 0 } }
            /** Adds a trade-in in the list and picks [customer] for it, up to its device selection; answers its uuid. */
            fun startTradeIn(customer: Customer, previous: String?): String {
                list.onAddBuyBack()
                // The uuid must differ from the previous one, so the second trade-in is not
                // mistaken for the cancelled one still selected.
                val uuid = renderUntil { dashboard.selectedBuyBack.value?.takeIf { it != previous } }
                renderFor(3_000) // the dashboard takes one customer in 3 s
                runBlocking { dashboard.customersFlow.emit(customer) }
                // The device selection opening shows that the customer was taken for the trade-in.
                renderUntil { newModels().filterIsInstance<BuyBackSelectionScreenModel>().singleOrNull() }
                return uuid
            }

            val cancelled = startTradeIn(server.customers.first(), previous = null)
            newModels().filterIsInstance<BuyBackSelectionScreenModel>().single().onIOSTest(DeviceTypes.SMARTPHONE)
            // The device test must have loaded before the test cancels it.
            renderUntil { newModels().filterIsInstance<TestThisDeviceScreenModel>().singleOrNull()?.takeIf { it.state.value.test != null } }
                .onCancel()
            // Waits until the list shows this trade-in as cancelled.
            renderUntil { list.state.value.buyBacks.singleOrNull { it.uuid == cancelled && it.status == TradeinStatusModes.CANCELLED } }
            // takeIf turns false into null, so renderUntil keeps rendering until the test and
            // selection screens have both left the store.
            renderUntil { newModels().none { it is TestThisDeviceScreenModel || it is BuyBackSelectionScreenModel }.takeIf { it } }
            // The list keeps the same model instance; returning to it does not create a new one.
            assertEquals(listOf(list), newModels().filterIsInstance<TradeInsScreenModel>())

            val next = startTradeIn(server.customers.last(), previous = cancelled)
            // Each trade-in keeps its own customer: the next one has the last customer, and the
            // cancelled one still has the first.
            assertEquals(server.customers.last().id, server.buyBacks.single { it.uuid == next }.customerId)
            assertEquals(server.customers.first().id, server.buyBacks.single { it.uuid == cancelled }.customerId)
        } finally {
            scene.close()
            // The property is cleared so later tests do not read this folder.
            System.clearProperty("devices.dir")
        }
    }
}
