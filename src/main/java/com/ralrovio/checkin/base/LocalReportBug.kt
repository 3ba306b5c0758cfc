package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf

/** Sends the user's description of a fault to AdCentral. */
val LocalReportBug = staticCompositionLocalOf<((String) -> Unit)?> { null }

/** [LocalReportBug] under the name that some screens read. */
@get:JvmName("localReportBugAlias")
val localReportBug get() = LocalReportBug
