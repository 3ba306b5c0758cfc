package com.ralrovio.checkin.repository.android

/** The data that the program keeps about the Android devices it has tested. */
interface AndroidDataRepository {
}
