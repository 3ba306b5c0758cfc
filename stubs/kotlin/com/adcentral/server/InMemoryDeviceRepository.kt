// Stands in for the AdCentral server's device API: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.adcentral.client.model.device.DeviceInfo
import com.adcentral.client.model.device.DeviceModelCapacity
import com.adcentral.client.model.device.DeviceBrand
import com.adcentral.client.model.device.DeviceModel
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinModes
import com.ralrovio.checkin.repository.device.DeviceRepository

class InMemoryDeviceRepository(private val server: AdCentralServer) : DeviceRepository {
    override suspend fun getDeviceModelsByBrandName(brand: String): List<DeviceModel> = synchronized(server) {
        server.deviceModels.filter { server.deviceBrands[it.brandId].equals(brand, ignoreCase = true) }
    }

    /** iOS-only modes buy Apple models; tablets are bought only in the tablets mode. */
    override suspend fun getSmartphoneModels(
        query: String,
        offset: Int,
        limit: Int,
        countryCode: String,
        organizationId: Int,
        tradeinMode: TradeinModes,
    ): List<DeviceModel> = synchronized(server) {
        server.deviceModels
            .filter { it.name.contains(query.trim(), ignoreCase = true) }
            .filter { tradeinMode != TradeinModes.AUTOMATED_IOS || server.deviceBrands[it.brandId].equals("apple", ignoreCase = true) }
            .filter { it.type == DeviceTypes.SMARTPHONE || tradeinMode == TradeinModes.TRADE_IN_TABLETS }
            .sortedBy { it.name.lowercase() }
            .drop(offset)
            .take(limit)
    }

    override suspend fun getDeviceModel(id: Int): DeviceModel? =
        synchronized(server) { server.deviceModels.firstOrNull { it.id == id } }

    override suspend fun getDeviceBrand(brandId: Int): DeviceBrand? =
        synchronized(server) { server.deviceBrands[brandId]?.let { DeviceBrand(brandId, it) } }

    override suspend fun getDeviceModelCapacity(model: String, manufacturer: String, capacity: Int): DeviceModelCapacity? =
        synchronized(server) {
            val modelNames = server.devicePrices.filter { it.modelNumber.equals(model, ignoreCase = true) }.map { it.modelName }
            server.deviceModels
                .filter { it.name.equals(model, ignoreCase = true) || modelNames.any { name -> name.equals(it.name, ignoreCase = true) } }
                .filter { server.deviceBrands[it.brandId].equals(manufacturer, ignoreCase = true) }
                .firstNotNullOfOrNull { found ->
                    server.deviceModelCapacities.firstOrNull { it.deviceModelId == found.id && it.capacity == capacity }
                }
                ?.let { DeviceModelCapacity(it.id, it.capacity) }
        }

    override suspend fun getDeviceInfoByCapacityId(id: Int): DeviceInfo? = synchronized(server) {
        val capacity = server.deviceModelCapacities.firstOrNull { it.id == id } ?: return null
        val model = server.deviceModels.firstOrNull { it.id == capacity.deviceModelId } ?: return null
        DeviceInfo(server.deviceBrands[model.brandId], model.name, "${capacity.capacity} GB")
    }

    override suspend fun getDeviceModelByName(name: String): DeviceModel? =
        synchronized(server) { server.deviceModels.firstOrNull { it.name.equals(name, ignoreCase = true) } }

    override suspend fun getDeviceModelCapacities(deviceModelId: Int): List<DeviceModelCapacity>? = synchronized(server) {
        server.deviceModelCapacities.filter { it.deviceModelId == deviceModelId }.map { DeviceModelCapacity(it.id, it.capacity) }
    }
}
