// Stands in for the AdCentral server's organization API: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse

class InMemoryOrganizationRepository(private val server: AdCentralServer) : OrganizationRepository {
    override suspend fun getAdCentralOrganizationId(): String? = server.adCentralOrganizationId

    /** Credits are bought: an organization holds none until a test gives it some (AdCentralServer.credits). */
    override suspend fun findDiagnosticCredits(verifiedStoreId: Int?, organizationId: Int): DiagnosticCreditsResponse =
        synchronized(server) {
            if (server.organizations.none { it.id == organizationId }) {
                DiagnosticCreditsResponse.Error(DiagnosticCreditsResponse.ErrorData("Organization $organizationId not found"))
            } else {
                DiagnosticCreditsResponse.Success(server.credits[organizationId] ?: 0)
            }
        }
}
