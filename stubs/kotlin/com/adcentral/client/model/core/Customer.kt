// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.core

import kotlinx.serialization.Serializable

@Serializable
data class Customer(
    val id: Int = 0,
    val organizationId: Int = 0,
    val name: String = "",
    val phone: String = "",
    val email: String = "",
)
