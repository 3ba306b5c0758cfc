// Stands in for the AdCentral server's device API: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.adcentral.client.model.device.DeviceModel
import com.ralrovio.checkin.repository.device.DeviceRepository

class InMemoryDeviceRepository(private val server: AdCentralServer) : DeviceRepository {
    override suspend fun getDeviceModelsByBrandName(brand: String): List<DeviceModel> = synchronized(server) {
        server.deviceModels.filter { server.deviceBrands[it.brandId].equals(brand, ignoreCase = true) }
    }
}
