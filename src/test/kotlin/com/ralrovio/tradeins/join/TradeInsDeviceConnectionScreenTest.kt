/*
 * Composes TradeInsDeviceConnectionScreen for a fresh trade-in with smartphone as the device type
 * and an iOS test, and captures its Navigator. The screen is rendered for a while with an empty
 * devices folder and must stay on top. Then an iPhone's file is written there, and the test
 * expects navigation to TestThisDeviceDashboardScreen within 20 s. The property set before and
 * cleared after each test points the screen at this test's own folder.
 */
package com.ralrovio.tradeins.join

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.server.signInSeedUser
import com.ralrovio.checkin.ProgramLocals
import com.ralrovio.checkin.checkIn.tickets.connection.TradeInsDeviceConnectionScreen
import com.ralrovio.tradeins.ServerTest
import com.ralrovio.tradeins.test.TestThisDeviceDashboardScreen
import java.io.File
import kotlin.test.Test
import kotlin.test.assertIs
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/** The device step of a trade-in: its test opens once a device of the chosen kind is connected. */
class TradeInsDeviceConnectionScreenTest : ServerTest() {
    @TempDir
    lateinit var devices: File

    @BeforeEach
    fun useDevicesFolder() {
        // Set before the scene is composed, so the screen watches the empty temporary folder from
        // its first frame.
        System.setProperty("devices.dir", devices.path)
    }

    @AfterEach
    fun forgetDevicesFolder() {
        System.clearProperty("devices.dir")
    }

    @Test
    fun `the iPhone test opens when an iPhone is connected, not before`() {
        val buyBack = addBuyBack()
        // Captured from the content lambda so the test can read the top of the navigation stack.
        var navigator: Navigator? = null
        val scene = ImageComposeScene(1440, 900, Density(1f)) {
            ProgramLocals(server, signInSeedUser(server), logOut = {}) {
                Navigator(TradeInsDeviceConnectionScreen(CheckinFeatureTypes.BUYBACK, buyBack, DeviceTypes.SMARTPHONE, DeviceTestTypes.IOS)) {
                    navigator = it
                    CurrentScreen()
                }
            }
        }
        try {
            // One frame every 100 ms; 1_500 ms gives 15 frames.
            fun renderFor(millis: Long) = repeat((millis / 100).toInt()) { scene.render(); Thread.sleep(100) }
            // With no device file, the screen must still be on top after 1.5 s.
            renderFor(1_500)
            assertIs<TradeInsDeviceConnectionScreen>(navigator!!.lastItem)

            File(devices, "ios.json").writeText("""{"basicInfo": {"udid": "ios-1", "imei": "356000000000001", "modelName": "iPhone 13"}}""")
            val deadline = System.currentTimeMillis() + 20_000
            // Polls for up to 20 s; the assertion below then reports a miss clearly.
            while (navigator!!.lastItem !is TestThisDeviceDashboardScreen && System.currentTimeMillis() < deadline) renderFor(100)
            assertIs<TestThisDeviceDashboardScreen>(navigator!!.lastItem)
        } finally {
            scene.close()
        }
    }
}
