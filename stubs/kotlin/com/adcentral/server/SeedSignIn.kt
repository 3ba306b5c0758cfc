// Stands in for the AdCentral sign-in service: no password is asked; it signs in the seed's first
// user, in the seed's first store and that store's organization.
package com.adcentral.server

import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User

/** Who works at this terminal, and where. */
data class Session(val user: User, val store: Store, val organization: Organization, val totalStores: Int)

fun signInSeedUser(server: AdCentralServer): Session = synchronized(server) {
    val seedUser = server.users.first()
    val store = server.stores.first()
    Session(
        user = User(
            id = seedUser.uuid,
            firstName = seedUser.name.substringBefore(' '),
            lastName = seedUser.name.substringAfter(' ', ""),
            email = seedUser.email,
        ),
        store = store,
        organization = server.organizations.first { it.id == store.organizationId },
        totalStores = server.stores.count { it.organizationId == store.organizationId },
    )
}
