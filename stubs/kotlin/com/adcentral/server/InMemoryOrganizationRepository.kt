// Stands in for the AdCentral server's organization API: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.ralrovio.checkin.repository.organization.OrganizationRepository

class InMemoryOrganizationRepository(private val server: AdCentralServer) : OrganizationRepository {
    override suspend fun getAdCentralOrganizationId(): String? = server.adCentralOrganizationId
}
