package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf
import com.ralrovio.checkin.repository.util.UtilRepository

/** The settings that the program keeps on this machine. */
val LocalUtilRepository = staticCompositionLocalOf<UtilRepository> { error("Not Provided") }

/** [LocalUtilRepository] under the name that some screens read. */
@get:JvmName("localUtilRepositoryAlias")
val localUtilRepository get() = LocalUtilRepository
