package com.ralrovio.checkin.repository.checkIn

/** The check-in (ticket) calls of the AdCentral server. */
interface CheckInRepository {
}
