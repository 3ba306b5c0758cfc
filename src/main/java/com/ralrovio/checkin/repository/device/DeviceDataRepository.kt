package com.ralrovio.checkin.repository.device

/** The data that the program keeps about the iOS devices it has tested. */
interface DeviceDataRepository {
}
