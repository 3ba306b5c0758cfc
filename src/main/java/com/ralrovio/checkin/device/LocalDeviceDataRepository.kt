package com.ralrovio.checkin.device

import androidx.compose.runtime.staticCompositionLocalOf
import com.ralrovio.checkin.repository.device.DeviceDataRepository

/** The data of the connected iOS devices. */
val LocalDeviceDataRepository = staticCompositionLocalOf<DeviceDataRepository> { error("Not Provided") }

/** [LocalDeviceDataRepository] under the name that some screens read. */
@get:JvmName("localDeviceDataRepositoryAlias")
val localDeviceDataRepository get() = LocalDeviceDataRepository
