/*
 * Suspend action that sends Wi-Fi credentials for the iOS device to the screen model, reading the
 * SSID, password and save flag from Compose state only when it runs. The save decision combines
 * the user's flag with whether the current model state reports existing Wi-Fi settings.
 */
package com.ralrovio.tradeins.test

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.device.test.toIOSDataRepository

import kotlinx.coroutines.CoroutineScope

internal class WifiSaveAction(
    private val model: TestThisDeviceScreenModel,
    private val test: DeviceTest,
    private val wifiSsid: MutableState<String>,
    private val wifiPassword: MutableState<String>,
    private val wifiSave: MutableState<Boolean>,
    private val stateDelegate: State<TestThisDeviceScreenModel.State>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val device = (test as DeviceTest.IOS).deviceBasicInfo.toIOSDataRepository()
        val ssid = wifiSsid.value
        val password = wifiPassword.value
        // Settings that already exist are always saved again.
        val save = wifiSave.value || stateDelegate.value.wifiSettingsExist
        model.onSetWifi(device, ssid, password, save)
    }
}
