package com.ralrovio.checkin.repository.organization

interface OrganizationRepository {
    /** The id of the AdCentral organization under which STANDARD organizations read their settings. */
    suspend fun getAdCentralOrganizationId(): String?
}
