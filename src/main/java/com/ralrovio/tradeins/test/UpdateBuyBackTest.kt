/*
 * Chooses an identifier based on the device type in the current state, then records the buy-back
 * test in the trade-ins repository.
 */
package com.ralrovio.tradeins.test

import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTypes

internal suspend fun TestThisDeviceScreenModel.updateBuyBackTest(test: DeviceTest.Android) {
    val currentState = state.value
    val deviceType = currentState.deviceType
    // Tablets may lack an IMEI, so they fall back to the serial number
    val identifyNumber = when (deviceType) {
        // The bare return exits without any repository update when no identifier is available.
        DeviceTypes.SMARTPHONE -> test.deviceBasicInfo.imei ?: return
        DeviceTypes.TABLET -> test.deviceBasicInfo.imei ?: test.deviceBasicInfo.serialNumber ?: return
        else ->  test.deviceBasicInfo.imei ?: return
    }
    // The same identifier fills both serialNumber and iMei. For example, a tablet with no IMEI and
    // serial S1 sends S1 for both.
    tradeInsRepository.updateBuyBackTestMade(
        uuid = currentState.buybackUuid,
        serialNumber = identifyNumber,
        brand = test.deviceBasicInfo.brand ?: "",
        modelName = test.deviceBasicInfo.modelName ?: "",
        type = currentState.deviceType.name,
        iMei = identifyNumber,
        iMei2 = "-"
    )
}
