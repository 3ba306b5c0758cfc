// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.core

import kotlinx.serialization.Serializable

@Serializable
data class Store(
    val id: Int = 0,
    val organizationId: Int = 0,
    val name: String = "",
    val country: Country? = null,
)
