package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf
import com.adcentral.client.model.core.User

/** The signed-in user. */
val LocalUser = staticCompositionLocalOf<User?> { null }

/** [LocalUser] under the name that some screens read. */
@get:JvmName("localUserAlias")
val localUser get() = LocalUser
