// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.core

import kotlinx.serialization.Serializable

@Serializable
data class Customer(
    val id: Int = 0,
    val defaultAddress: Int = 0,
    val email: String? = null,
    val firstName: String = "",
    val lastName: String = "",
    val name: String = "$firstName $lastName".trim(),
    val phoneCode: String = "",
    val phoneNumber: String = "",
    val organizationId: Int = 0,
)
