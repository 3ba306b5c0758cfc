package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf

/** How many stores the user may work in. */
val LocalTotalStores = staticCompositionLocalOf<Int?> { null }

/** [LocalTotalStores] under the name that some screens read. */
@get:JvmName("localTotalStoresAlias")
val localTotalStores get() = LocalTotalStores
