/*
 * Suspend action that converts the iOS test's basic device info and sends it, with the email and
 * password state values read when it runs, to the screen model's credential activation.
 */
package com.ralrovio.tradeins.test

import androidx.compose.runtime.MutableState

import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.device.test.toIOSDataRepository

import kotlinx.coroutines.CoroutineScope

internal class ActivateCredentialsAction(
    private val model: TestThisDeviceScreenModel,
    private val test: DeviceTest,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any test that is not a DeviceTest.IOS throws ClassCastException here.
        val device = (test as DeviceTest.IOS).deviceBasicInfo.toIOSDataRepository()
        val emailValue = email.value
        val passwordValue = password.value
        model.onActivateWithCredentials(device, emailValue, passwordValue)
    }
}
