package com.ralrovio.checkin.repository.device

/** The device calls of the AdCentral server: models, capacities and the devices seen. */
interface DeviceRepository {
}
