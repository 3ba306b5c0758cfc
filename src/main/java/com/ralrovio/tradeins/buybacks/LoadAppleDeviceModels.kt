/*
 * Loads the device models for the brand name "Apple" from the repository and returns them by
 * storing the list in a caller-supplied reference.
 */
package com.ralrovio.tradeins.buybacks

import com.adcentral.client.model.device.DeviceModel
import com.ralrovio.checkin.repository.device.DeviceRepository
import kotlin.jvm.internal.Ref

suspend fun loadAppleDeviceModels(
    repository: DeviceRepository,
    deviceModels: Ref.ObjectRef<List<DeviceModel>>
) {
    deviceModels.element = repository.getDeviceModelsByBrandName("Apple")
}
