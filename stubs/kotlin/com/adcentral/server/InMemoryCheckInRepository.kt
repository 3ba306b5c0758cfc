// Stands in for the AdCentral server's check-in API: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.ralrovio.checkin.repository.checkIn.CheckInRepository

class InMemoryCheckInRepository(private val server: AdCentralServer) : CheckInRepository {
}
