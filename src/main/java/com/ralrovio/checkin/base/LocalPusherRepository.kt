package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf
import com.ralrovio.checkin.repository.pusher.PusherRepository

/** The store's push messages. */
val LocalPusherRepository = staticCompositionLocalOf<PusherRepository> { error("Not Provided") }

/** [LocalPusherRepository] under the name that some screens read. */
@get:JvmName("localPusherRepositoryAlias")
val localPusherRepository get() = LocalPusherRepository
