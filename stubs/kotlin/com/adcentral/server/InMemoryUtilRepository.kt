// Stands in for the program's local settings: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.ralrovio.checkin.repository.util.UtilRepository

class InMemoryUtilRepository(private val server: AdCentralServer) : UtilRepository {
}
