// Stands in for the program's store of Android device data: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.ralrovio.checkin.repository.android.AndroidDataRepository

class InMemoryAndroidDataRepository(private val server: AdCentralServer) : AndroidDataRepository {
}
