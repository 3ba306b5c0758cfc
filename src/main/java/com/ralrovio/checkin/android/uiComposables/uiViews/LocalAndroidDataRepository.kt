package com.ralrovio.checkin.android.uiComposables.uiViews

import androidx.compose.runtime.staticCompositionLocalOf
import com.ralrovio.checkin.repository.android.AndroidDataRepository

/** The data of the connected Android devices. */
val LocalAndroidDataRepository = staticCompositionLocalOf<AndroidDataRepository> { error("Not Provided") }

/** [LocalAndroidDataRepository] under the name that some screens read. */
@get:JvmName("localAndroidDataRepositoryAlias")
val localAndroidDataRepository get() = LocalAndroidDataRepository
