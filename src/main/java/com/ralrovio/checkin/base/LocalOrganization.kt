package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf
import com.adcentral.client.model.core.Organization

/** The organization of the store. */
val LocalOrganization = staticCompositionLocalOf<Organization?> { null }

/** [LocalOrganization] under the name that some screens read. */
@get:JvmName("localOrganizationAlias")
val localOrganization get() = LocalOrganization
