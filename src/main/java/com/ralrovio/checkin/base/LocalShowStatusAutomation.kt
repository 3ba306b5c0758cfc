package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf

/** Whether the user menu offers the status automation settings. */
val LocalShowStatusAutomation = staticCompositionLocalOf<Boolean> { false }

/** [LocalShowStatusAutomation] under the name that some screens read. */
@get:JvmName("localShowStatusAutomationAlias")
val localShowStatusAutomation get() = LocalShowStatusAutomation
