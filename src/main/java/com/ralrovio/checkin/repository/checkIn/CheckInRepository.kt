package com.ralrovio.checkin.repository.checkIn

import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.checkin.CheckinTableFilterTypes
import com.adcentral.client.model.checkin.TableFilter
import com.adcentral.client.model.checkin.TableFilterItem
import com.ralrovio.checkin.server.model.device.CheckInDeviceLogsRequest

/** The check-in (ticket) calls of the AdCentral server. */
interface CheckInRepository {
    /** The filters that the store saved for the tables of [feature]. */
    suspend fun findTableFilterByFeature(storeId: Int, feature: CheckinFeatureTypes): List<TableFilter>

    /** Saves [filterItem] as the store's [type] filter of the [feature] table, in place of the one before. */
    suspend fun createTableFilter(storeId: Int, type: CheckinTableFilterTypes, feature: CheckinFeatureTypes, filterItem: TableFilterItem)

    /** Uploads a raw log file of a device test. */
    suspend fun uploadCheckInDeviceRawFile(request: CheckInDeviceLogsRequest)

    /** Saves a check-in photo as [fileName] in [dir]; its path. */
    suspend fun saveCheckInPhoto(dir: String, fileName: String, content: ByteArray): String
}
