package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf
import com.adcentral.client.model.core.Store

/** The store that the user works in. */
val LocalStore = staticCompositionLocalOf<Store?> { null }

/** [LocalStore] under the name that some screens read. */
@get:JvmName("localStoreAlias")
val localStore get() = LocalStore
