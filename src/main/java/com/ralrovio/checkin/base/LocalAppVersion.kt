package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf

/** The program's version, as the user menu shows it. */
val LocalAppVersion = staticCompositionLocalOf<String?> { null }

/** [LocalAppVersion] under the name that some screens read. */
@get:JvmName("localAppVersionAlias")
val localAppVersion get() = LocalAppVersion
