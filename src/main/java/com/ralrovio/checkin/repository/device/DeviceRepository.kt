/*
 * Server lookups of device catalogue data: brands, models and their capacities, found by id, name,
 * brand or a search page. Single lookups return nullable results.
 */
package com.ralrovio.checkin.repository.device

import com.adcentral.client.model.device.DeviceInfo
import com.adcentral.client.model.device.DeviceModelCapacity
import com.adcentral.client.model.device.DeviceBrand
import com.adcentral.client.model.device.DeviceModel
import com.adcentral.client.model.tradein.TradeinModes

/** The device calls of the AdCentral server: models, capacities and the devices seen. */
interface DeviceRepository {
    /**
     * Takes a brand name, whereas `getDeviceBrand` takes an Int id.
     */
    suspend fun getDeviceModelsByBrandName(brand: String): List<DeviceModel>

    /** One page, by name, of the models whose name holds [query] that the trade-in mode buys. */
    suspend fun getSmartphoneModels(
        query: String,
        offset: Int,
        limit: Int,
        countryCode: String,
        organizationId: Int,
        tradeinMode: TradeinModes,
    ): List<DeviceModel>
    /**
     * Unlike its siblings, `getDeviceModelCapacities` returns a nullable list, so null and empty
     * are distinct outcomes.
     */
    suspend fun getDeviceModel(id: Int): DeviceModel?
    suspend fun getDeviceBrand(brandId: Int): DeviceBrand?

    /** The capacity of the model (by name or model number) of the manufacturer. */
    suspend fun getDeviceModelCapacity(model: String, manufacturer: String, capacity: Int): DeviceModelCapacity?
    suspend fun getDeviceInfoByCapacityId(id: Int): DeviceInfo?
    suspend fun getDeviceModelByName(name: String): DeviceModel?
    suspend fun getDeviceModelCapacities(deviceModelId: Int): List<DeviceModelCapacity>?
}
