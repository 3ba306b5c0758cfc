// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.core

import kotlinx.serialization.Serializable

@Serializable
data class Store(
    val id: Int = 0,
    val organizationId: Int = 0,
    val name: String = "",
    val email: String? = null,
    val language: String? = null,
    val country: Country? = null,
    val address: String = "",
    val address2: String? = null,
    val city: City? = null,
    val cityName: String? = null,
    val state: StateProvince? = null,
    val stateName: String? = null,
    val postalCode: String = "",
) {
    /** The store's id as AdCentral knows it, for the calls that charge diagnostic credits. */
    fun verifiedId(): Int = id
}
