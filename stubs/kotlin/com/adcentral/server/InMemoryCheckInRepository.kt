// Stands in for the AdCentral server's check-in API: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.checkin.CheckinTableFilterTypes
import com.adcentral.client.model.checkin.TableFilter
import com.adcentral.client.model.checkin.TableFilterItem
import com.ralrovio.checkin.repository.checkIn.CheckInRepository
import com.ralrovio.checkin.server.model.device.CheckInDeviceLogsRequest

class InMemoryCheckInRepository(private val server: AdCentralServer) : CheckInRepository {
    override suspend fun findTableFilterByFeature(storeId: Int, feature: CheckinFeatureTypes): List<TableFilter> =
        synchronized(server) { server.tableFilters.filter { it.storeId == storeId && it.feature == feature } }

    override suspend fun createTableFilter(
        storeId: Int,
        type: CheckinTableFilterTypes,
        feature: CheckinFeatureTypes,
        filterItem: TableFilterItem,
    ) {
        synchronized(server) {
            server.tableFilters.removeAll { it.storeId == storeId && it.type == type && it.feature == feature }
            server.tableFilters.add(TableFilter(storeId, type, feature, filterItem))
        }
    }

    override suspend fun uploadCheckInDeviceRawFile(request: CheckInDeviceLogsRequest) {
        synchronized(server) { server.deviceLogs.add(request) }
    }

    override suspend fun saveCheckInPhoto(dir: String, fileName: String, content: ByteArray): String =
        java.io.File(dir, fileName).apply { parentFile.mkdirs(); writeBytes(content) }.path
}
