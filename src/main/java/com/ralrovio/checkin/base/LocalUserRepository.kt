package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf
import com.ralrovio.checkin.repository.user.UserRepository

/** The user calls of the AdCentral server. */
val LocalUserRepository = staticCompositionLocalOf<UserRepository> { error("Not Provided") }
