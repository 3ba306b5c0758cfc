package com.ralrovio.checkin.checkIn

import androidx.compose.runtime.staticCompositionLocalOf
import com.ralrovio.checkin.repository.checkIn.CheckInRepository

/** The check-in calls of the AdCentral server. */
val LocalCheckInRepository = staticCompositionLocalOf<CheckInRepository> { error("Not Provided") }

/** [LocalCheckInRepository] under the name that some screens read. */
@get:JvmName("localCheckInRepositoryAlias")
val localCheckInRepository get() = LocalCheckInRepository
