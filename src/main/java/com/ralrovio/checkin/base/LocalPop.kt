package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf

/** Goes back one screen in the enclosing navigator (see [withLocalPop]). */
val LocalPop = staticCompositionLocalOf<(() -> Unit)?> { null }

/** [LocalPop] under the name that some screens read. */
@get:JvmName("localPopAlias")
val localPop get() = LocalPop
