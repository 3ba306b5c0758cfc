package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf

/** Opens the program's settings screens. */
val LocalGoToSettings = staticCompositionLocalOf<VoyagerComponent.GoToSettings?> { null }

/** [LocalGoToSettings] under the name that some screens read. */
@get:JvmName("localGoToSettingsAlias")
val localGoToSettings get() = LocalGoToSettings
