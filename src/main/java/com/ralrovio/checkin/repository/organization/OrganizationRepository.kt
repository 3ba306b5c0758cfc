package com.ralrovio.checkin.repository.organization

import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse

interface OrganizationRepository {
    /** The id of the AdCentral organization under which STANDARD organizations read their settings. */
    suspend fun getAdCentralOrganizationId(): String?

    /** The diagnostic credits (AdCoins) that the organization holds. */
    suspend fun findDiagnosticCredits(verifiedStoreId: Int?, organizationId: Int): DiagnosticCreditsResponse
}
