package com.ralrovio.checkin.repository.device

import com.adcentral.client.model.device.DeviceModel

/** The device calls of the AdCentral server: models, capacities and the devices seen. */
interface DeviceRepository {
    suspend fun getDeviceModelsByBrandName(brand: String): List<DeviceModel>
}
