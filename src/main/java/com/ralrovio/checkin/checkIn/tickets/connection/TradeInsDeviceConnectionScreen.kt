/*
 * Runs one coroutine that waits on the connected-devices flow of the tester matching the chosen
 * test kind. It then replaces this screen on the navigator stack with the test dashboard, so going
 * back skips the waiting screen. Meanwhile the screen names the device to connect, shows the
 * trade-in id and a spinner, and Cancel pops it. Leaving the composition cancels the wait.
 */
package com.ralrovio.checkin.checkIn.tickets.connection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradeins.BuyBack
import com.ralrovio.androiddevicetester.AndroidDeviceTester
import com.ralrovio.checkin.base.uiControls.ThemeButton
import com.ralrovio.iosdevicetester.IosDeviceTester
import com.ralrovio.tradeins.test.TestThisDeviceDashboardScreen
import kotlinx.coroutines.flow.first

/**
 * Asks for the trade-in's device to be connected and waits for a device of the [selectedTest] kind;
 * then the device test of the trade-in takes this screen's place. A manual test needs no device.
 */
class TradeInsDeviceConnectionScreen(
    private val type: CheckinFeatureTypes,
    private val tradeIn: BuyBack,
    private val deviceType: DeviceTypes,
    private val selectedTest: DeviceTestTypes,
) : Screen {
    /**
     * uniqueScreenKey gives each instance its own key, so two screens built with the same
     * arguments are still kept apart.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Keyed on Unit, so it runs once each time the screen enters composition.
        LaunchedEffect(Unit) {
            when (selectedTest) {
                // first suspends until the flow emits a non-empty list. The list's contents are
                // not read, so the device is not checked against deviceType.
                DeviceTestTypes.IOS -> IosDeviceTester.connectedDevices.first { it.isNotEmpty() }
                DeviceTestTypes.ANDROID -> AndroidDeviceTester.connectedDevices.first { it.isNotEmpty() }
                // MANUAL skips the wait, so the dashboard replaces this screen at once.
                DeviceTestTypes.MANUAL -> Unit
            }
            // replace rather than push keeps this screen off the back stack. The dashboard gets
            // the trade-in's uuid and no quote id.
            navigator.replace(TestThisDeviceDashboardScreen(selectedTest, deviceType, tradeIn.uuid, quoteId = null))
        }
        val device = when (selectedTest) {
            // Only IOS uses the iPad and iPhone words, and ANDROID and MANUAL share the generic
            // ones. Any device type other than TABLET counts as a phone.
            DeviceTestTypes.IOS -> if (deviceType == DeviceTypes.TABLET) "iPad" else "iPhone"
            else -> if (deviceType == DeviceTypes.TABLET) "tablet" else "phone"
        }
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Connect the $device to this computer", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The uuid is upper-cased only for display. BUYBACK_MANAGER adds a suffix and changes
            // nothing else.
            Text(if (type == CheckinFeatureTypes.BUYBACK_MANAGER) "Trade-in BB-${tradeIn.uuid.uppercase()} (manager)" else "Trade-in BB-${tradeIn.uuid.uppercase()}")
            CircularProgressIndicator()
            ThemeButton(text = "Cancel", isBlue = false, filled = false, onClick = { navigator.pop() })
        }
    }
}
