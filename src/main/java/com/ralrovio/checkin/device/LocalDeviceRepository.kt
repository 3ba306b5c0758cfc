package com.ralrovio.checkin.device

import androidx.compose.runtime.staticCompositionLocalOf
import com.ralrovio.checkin.repository.device.DeviceRepository

/** The device model calls of the AdCentral server. */
val LocalDeviceRepository = staticCompositionLocalOf<DeviceRepository> { error("Not Provided") }

/** [LocalDeviceRepository] under the name that some screens read. */
@get:JvmName("localDeviceRepositoryAlias")
val localDeviceRepository get() = LocalDeviceRepository
