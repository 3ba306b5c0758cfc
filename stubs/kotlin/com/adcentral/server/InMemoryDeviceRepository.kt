// Stands in for the AdCentral server's device API: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.ralrovio.checkin.repository.device.DeviceRepository

class InMemoryDeviceRepository(private val server: AdCentralServer) : DeviceRepository {
}
