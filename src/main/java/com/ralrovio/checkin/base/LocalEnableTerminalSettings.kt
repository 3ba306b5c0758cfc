package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf

/** Whether the store has a payment terminal whose settings the user menu offers. */
val LocalEnableTerminalSettings = staticCompositionLocalOf<Boolean> { false }

/** [LocalEnableTerminalSettings] under the name that some screens read. */
@get:JvmName("localEnableTerminalSettingsAlias")
val localEnableTerminalSettings get() = LocalEnableTerminalSettings
