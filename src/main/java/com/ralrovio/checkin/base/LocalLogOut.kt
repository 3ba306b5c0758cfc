package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf

/** Signs the user out. */
val LocalLogOut = staticCompositionLocalOf<(() -> Unit)?> { null }

/** [LocalLogOut] under the name that some screens read. */
@get:JvmName("localLogOutAlias")
val localLogOut get() = LocalLogOut
