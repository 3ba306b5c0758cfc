// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.core

import kotlinx.serialization.Serializable

@Serializable
data class City(
    val name: String = "",
)
