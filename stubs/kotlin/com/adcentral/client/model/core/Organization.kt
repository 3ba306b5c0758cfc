// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.core

import kotlinx.serialization.Serializable

@Serializable
data class Organization(
    val id: Int = 0,
    val uuid: String = "",
    val name: String = "",
    val type: OrganizationTypes = OrganizationTypes.MAINSTREAM,
)
