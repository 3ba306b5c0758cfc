package com.ralrovio.checkin.base

import androidx.compose.runtime.staticCompositionLocalOf
import com.ralrovio.checkin.repository.organization.OrganizationRepository

/** The organization calls of the AdCentral server. */
val LocalOrganizationRepository = staticCompositionLocalOf<OrganizationRepository> { error("Not Provided") }

/** [LocalOrganizationRepository] under the name that some screens read. */
@get:JvmName("localOrganizationRepositoryAlias")
val localOrganizationRepository get() = LocalOrganizationRepository
