// Stands in for the program's store of iOS device data: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.ralrovio.checkin.repository.device.DeviceDataRepository

class InMemoryDeviceDataRepository(private val server: AdCentralServer) : DeviceDataRepository {
}
