/*
 * Watches the list of connected devices, runs a device test on the first USB device and writes the
 * result into the screen model's shared mutable state. Each time the device list changes, one of
 * two things happens. If a USB device is present, it is tested. If none is, the connection is
 * marked disabled. Both branches also advance the factory-reset state and its progress. Together
 * they follow a reset across a reboot: when the device drops off, a started or succeeded reset
 * moves to RESTARTED_DEVICE, and when it comes back, it moves to COMPLETED.
 */
package com.ralrovio.tradeins.purchase

import com.adcentral.client.model.tradeins.BuyBack
import com.ralrovio.iosdevicetester.IosDeviceConnectionType
import com.ralrovio.iosdevicetester.IosDeviceTester
import com.ralrovio.iosdevicetester.connectionType
import com.ralrovio.iosdevicetester.udid
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

internal class ConnectedDeviceTestRunner(
    private val screenModel: BuyBackPurchaseScreenModel,
    private val buyback: BuyBack,
) {
    // Tests the first USB-connected device and checks its IMEI against the buy-back's device id.
    suspend fun run() {
        // collectLatest cancels the block still running for the previous list when a new list
        // arrives, so only the newest list's outcome is written.
        IosDeviceTester.connectedDevices.collectLatest { devices ->
            coroutineScope {
                // Devices on other connection types are ignored, so a list with no USB device
                // takes the else branch.
                val device = devices.firstOrNull {
                    it.connectionType == IosDeviceConnectionType.USB
                }

                if (device != null) {
                    // TESTING is set before the test runs, so the state shows a test in progress
                    // until the result is written below.
                    screenModel.mutableState.update {
                        it.copy(
                            deviceConnectionState = BuyBackPurchaseScreenModel.DeviceConnectionState.TESTING,
                        )
                    }

                    val test = screenModel.deviceDataRepository.runTest(device.udid, false)

                    // The IMEI must exactly equal the buy-back's device id for APPROVED; the progress
                    // becomes 100 here and 70 with no device.
                    screenModel.mutableState.update {
                        it.copy(
                            deviceConnectionState = if (test.basicInfo.imei == buyback.deviceId) {
                                BuyBackPurchaseScreenModel.DeviceConnectionState.APPROVED
                            } else {
                                BuyBackPurchaseScreenModel.DeviceConnectionState.NO_MATCH
                            },
                            factoryResetState = if (it.factoryResetState == BuyBackPurchaseScreenModel.FactoryResetState.RESTARTED_DEVICE) {
                                BuyBackPurchaseScreenModel.FactoryResetState.COMPLETED
                            } else {
                                it.factoryResetState
                            },
                            factoryResetProgress = 100,
                        )
                    }
                } else {
                    screenModel.mutableState.update {
                        it.copy(
                            deviceConnectionState = BuyBackPurchaseScreenModel.DeviceConnectionState.DISABLED,
                            factoryResetState = when (it.factoryResetState) {
                                BuyBackPurchaseScreenModel.FactoryResetState.STARTED,
                                BuyBackPurchaseScreenModel.FactoryResetState.SUCCESS,
                                -> BuyBackPurchaseScreenModel.FactoryResetState.RESTARTED_DEVICE
                                else -> {
                                    it.factoryResetState
                                }
                            },
                            factoryResetProgress = 70,
                        )
                    }
                }
            }
        }
    }
}
